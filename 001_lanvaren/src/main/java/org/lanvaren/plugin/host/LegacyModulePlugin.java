/*
 * Adapts a legacy module to the plugin lifecycle by forwarding each plugin call to the module and
 * converting types between the two APIs. start wraps the bundled context in a ModuleContext, and
 * managementActions rebuilds the module's action map with adapters whose requests are converted
 * through legacyRequest. The node mode is mapped by enum constant name.
 */
package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.io.ActionResponse;
import org.lanvaren.module.LanvarenModule;
import org.lanvaren.module.ModuleContext;
import org.lanvaren.plugin.LanvarenPlugin;
import org.lanvaren.plugin.ManagementAction;
import org.lanvaren.plugin.ManagementRequest;
import org.lanvaren.plugin.NodeMode;
import org.lanvaren.plugin.PluginContext;

/**
 * A legacy {@link LanvarenModule} wearing the plugin shape, so it can be hosted through the
 * plugin lifecycle.
 */
final class LegacyModulePlugin implements LanvarenPlugin {

	final LanvarenModule module;

	LegacyModulePlugin(LanvarenModule module) {
		this.module = module;
	}

	@Override
	public void start(PluginContext context) {
		/* the module sees only what a ModuleContext offers, taken from the bundled plugin context */
		BundledPluginContext bundled = (BundledPluginContext) context;
		// The cast above throws ClassCastException if the host passes any other PluginContext. The
		// anonymous context keeps no values of its own, so each call reads from bundled at that
		// moment.
		module.start(new ModuleContext() {

			@Override
			public String publicDomain() {
				return bundled.publicDomain();
			}

			@Override
			public File lanvarenHome() {
				return bundled.lanvarenHome();
			}

			@Override
			public String property(String key) {
				return bundled.property(key);
			}

			@Override
			public CacheProcessor existingCacheProcessor() {
				return bundled.existingCacheProcessor();
			}

			@Override
			public String warmRequestToken() {
				return bundled.warmRequestToken();
			}
		});
	}

	@Override
	public void stop(boolean shutdown) {
		module.stop(shutdown);
	}

	@Override
	public void onModeKnown(NodeMode mode) {
		// The mapping is by constant name, so each plugin NodeMode needs a legacy constant with
		// the same name, or valueOf throws IllegalArgumentException.
		module.onModeKnown(org.lanvaren.module.NodeMode.valueOf(mode.name()));
	}

	@Override
	public Map<String, ManagementAction> managementActions() {
		// A LinkedHashMap keeps the actions in the order the module's map iterates them.
		Map<String, ManagementAction> actions = new LinkedHashMap<>();
		for (Map.Entry<String, org.lanvaren.module.ManagementAction> action : module.managementActions().entrySet()) {
			org.lanvaren.module.ManagementAction legacy = action.getValue();
			actions.put(action.getKey(), new ManagementAction() {

				@Override
				public String description() {
					return legacy.description();
				}

				@Override
				public ActionResponse handle(ManagementRequest request) throws IOException {
					// Each call wraps the request anew, and the wrapper delegates every read to
					// the live plugin request.
					return legacy.handle(legacyRequest(request));
				}
			});
		}
		return actions;
	}

	@Override
	public void bindMeters(Object meterRegistry) {
		module.bindMeters(meterRegistry);
	}

	private static org.lanvaren.module.ManagementRequest legacyRequest(ManagementRequest request) {
		return new org.lanvaren.module.ManagementRequest() {

			@Override
			public String action() {
				return request.action();
			}

			@Override
			public String parameter(String name) {
				return request.parameter(name);
			}

			@Override
			public InputStream body() throws IOException {
				return request.body();
			}

			@Override
			public boolean isSecure() {
				return request.isSecure();
			}

			@Override
			public int localPort() {
				return request.localPort();
			}

			@Override
			public boolean isAuthorizedToWrite() {
				return request.isAuthorizedToWrite();
			}

			// The status line is always 200 OK, whatever the legacy handler goes on to write.
			@Override
			public OutputStream openRawOutput(String contentType, String fileName) throws IOException {
				// the plugin API takes a status line and a content type; it has no download name
				return request.openRawOutput("200 OK", contentType);
			}
		};
	}
}
