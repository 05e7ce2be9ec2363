package org.lanvaren.plugin.host;

import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.plugin.PluginManifest;
import org.lanvaren.plugin.serve.EvidenceSigner;
import org.lanvaren.plugin.serve.PluginRequest;

/**
 * The {@link EvidenceSigner} the node hands a serving plugin (see
 * {@link CorePluginContext#evidenceSigner}).
 *
 * Every call first checks the claim against the plugin's manifest: the request
 * must be one the node handed this plugin, and the provider and cookie must be the
 * ones its manifest names. Any binding uses the request's own resolved client IP
 * and user agent.
 */
final class CoreEvidenceSigner implements EvidenceSigner {

    private final PluginManifest manifest;

    CoreEvidenceSigner(PluginManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public String sign(PluginRequest request, String provider, String cookie,
                       Duration ttl, Binding... bindings) {
        // Ownership is checked first, so a foreign request fails before the provider or cookie is
        // looked at. Every refusal throws before anything is signed or published.
        CorePluginRequest own = own(request);
        checkProvider(provider);
        if (null == cookie || !manifest.cookies().contains(cookie)) {
            throw new IllegalArgumentException("plugin '" + manifest.id()
                    + "' does not name the cookie '" + cookie + "' in its manifest "
                    + "- it names " + manifest.cookies());
        }
        // The ttl must satisfy 0 < ttl <= MAX_TTL; exactly MAX_TTL is accepted.
        if (null == ttl || ttl.isNegative() || ttl.isZero() || 0 < ttl.compareTo(MAX_TTL)) {
            throw new IllegalArgumentException("a pass lives more than zero and at most "
                    + MAX_TTL + ", not " + ttl);
        }

        // nothing is bound by default - a grant can be shared. Both is the tightest.
        Set<Binding> bound = EnumSet.noneOf(Binding.class);
        // A null varargs array and null elements are both ignored, and duplicates collapse in the
        // set.
        if (null != bindings) {
            for (Binding b : bindings) {
                if (null != b) bound.add(b);
            }
        }
        // Stays null when nothing is bound, so the pass is not tied to this client.
        String bind = null;
        if (bound.contains(Binding.CLIENT_IP) && bound.contains(Binding.USER_AGENT)) bind = "ip_ua";
        else if (bound.contains(Binding.CLIENT_IP)) bind = "ip";
        else if (bound.contains(Binding.USER_AGENT)) bind = "ua";

        // expiry in epoch seconds
        long exp = System.currentTimeMillis() / 1000L + ttl.getSeconds();
        // exp drops sub-second parts of both now and ttl. For example, now = 1000.7 s with ttl 1.9
        // s gives exp = 1001.
        String value = EvidenceCookies.sign(cookie, exp, bind,
                own.context().getResolvedClientIP(), own.context().getUserAgent());

        // A "pass" is published only after signing returned.
        CoreEvents.challengeResult(own.context(), provider, manifest.id(), "pass");
        return value;
    }

    @Override
    public void failed(PluginRequest request, String provider, boolean error) {
        CorePluginRequest own = own(request);
        checkProvider(provider);
        CoreEvents.challengeResult(own.context(), provider, manifest.id(),
                error ? "error" : "fail");
    }

    private CorePluginRequest own(PluginRequest request) {
        // A request built for a different plugin id is refused even though it is a
        // CorePluginRequest.
        if (!(request instanceof CorePluginRequest own)
                || !manifest.id().equals(own.pluginId())) {
            throw new IllegalArgumentException(
                    "not a request the node handed plugin '" + manifest.id() + "'");
        }
        return own;
    }

    private void checkProvider(String provider) {
        if (null == provider || !manifest.challenges().contains(provider)) {
            throw new IllegalArgumentException("plugin '" + manifest.id()
                    + "' does not name the challenge provider '" + provider
                    + "' in its manifest - it names " + manifest.challenges());
        }
    }
}
