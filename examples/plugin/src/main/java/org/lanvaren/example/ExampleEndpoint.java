package org.lanvaren.example;

import java.io.IOException;
import java.time.Duration;

import org.lanvaren.plugin.PluginContext;
import org.lanvaren.plugin.serve.EvidenceSigner;
import org.lanvaren.plugin.serve.PluginEndpoint;
import org.lanvaren.plugin.serve.PluginRequest;
import org.lanvaren.plugin.serve.PluginResponse;

/**
 * {@code /fc-x/example/}: a small page, and the challenge {@code example-check}. A guard rule
 * {@code challenge example-check} sends the visitor here with {@code ?p=example-check&return=<url>};
 * the example asks nothing, it signs the pass cookie and sends the visitor back.
 */
final class ExampleEndpoint implements PluginEndpoint {

  static final String PROVIDER = "example-check";
  static final String COOKIE = "fcexample";
  static final Duration PASS = Duration.ofHours(1);

  private final ExamplePlugin plugin;
  private final PluginContext context;
  private final EventCounter counter;

  ExampleEndpoint(final ExamplePlugin plugin, final PluginContext context, final EventCounter counter) {
    this.plugin = plugin;
    this.context = context;
    this.counter = counter;
  }

  @Override
  public void handle(final PluginRequest request, final PluginResponse response) throws IOException {
    if (PROVIDER.equals(request.parameter("p"))) {
      // null while the node holds no front-cache.visitor.cookie-secret
      final EvidenceSigner signer = context.evidenceSigner();
      if (null == signer) {
        response.status(503);
        response.writer().println("no pass can be signed on this node");
        return;
      }
      response.cookie(COOKIE, signer.sign(request, PROVIDER, COOKIE, PASS, EvidenceSigner.Binding.CLIENT_IP), PASS);
      response.redirect(302, request.parameter("return"));
      return;
    }
    response.contentType("text/html; charset=UTF-8");
    response.writer().println("<!DOCTYPE html><title>Example plugin</title><p>" + plugin.greeting() + "</p><p>"
      + request.path() + " - events " + counter.counts() + "</p>");
  }
}
