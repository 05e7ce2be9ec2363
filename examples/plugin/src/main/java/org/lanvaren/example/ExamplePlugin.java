/*
 * Shares one EventCounter between its event listener, the served endpoint and the example-counts
 * action, so all three see the same tallies. configure checks the greeting through validateConfig
 * before taking it, and start stores the context that the endpoint and example-block use later.
 * endpoint reads that field when it is called, so start must run before it. predicates turns each
 * prefix into a request test, and example-block turns a comma-separated ip parameter into the
 * lines of the list it writes.
 */
package org.lanvaren.example;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lanvaren.io.ActionResponse;
import org.lanvaren.plugin.LanvarenPlugin;
import org.lanvaren.plugin.ManagementAction;
import org.lanvaren.plugin.ManagementRequest;
import org.lanvaren.plugin.PluginConfigException;
import org.lanvaren.plugin.PluginContext;
import org.lanvaren.plugin.decide.GuardPredicateProvider;
import org.lanvaren.plugin.decide.PluginPredicate;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.serve.PluginEndpoint;

/**
 * The example plugin, one of each kind the node runs: a page and a challenge under
 * {@code /fc-x/example/} (serve), the guard predicate {@code ext:example-path:<prefix>} (decide),
 * an event counter (observe), and the management actions {@code example-counts} and
 * {@code example-block} (manage), the latter writing the list {@code conf/lists/example-blocked.txt}.
 */
public final class ExamplePlugin implements LanvarenPlugin {

  /** The list example-block writes; a guard rule reads it as client-ip:@lists/example-blocked.txt. */
  static final String LIST = "example-blocked";

  private final EventCounter counter = new EventCounter();
  /**
   * volatile, so a value set by configure or start is seen by threads that read it later.
   */
  private volatile String greeting = "Hello from the example plugin";
  private volatile PluginContext context;

  @Override
  public void validateConfig(final Config config) throws PluginConfigException {
    if (config.hasPath("greeting") && config.getString("greeting").isBlank())
      throw new PluginConfigException("'greeting' is blank");
  }

  @Override
  public void configure(final Config config) throws PluginConfigException {
    // Runs the check again, so a blank greeting is refused before it replaces the current one; a
    // config without the key keeps the current greeting.
    validateConfig(config);
    if (config.hasPath("greeting"))
      greeting = config.getString("greeting");
  }

  @Override
  public void start(final PluginContext context) {
    this.context = context;
  }

  String greeting() {
    return greeting;
  }

  @Override
  public List<EventListener> eventListeners() {
    return List.of(counter);
  }

  @Override
  public PluginEndpoint endpoint() {
    // A new endpoint on each call, holding whatever context start has stored by then.
    return new ExampleEndpoint(this, context, counter);
  }

  @Override
  public List<GuardPredicateProvider> predicates() {
    return List.of(new GuardPredicateProvider() {
      @Override
      public String name() {
        return "example-path";
      }

      @Override
      public PluginPredicate parse(final String prefix) throws PluginConfigException {
        // An empty prefix would match every request that has a URI, so it is refused. With
        // ext:example-path:/private/ the prefix is /private/, which matches /private/a but not
        // /public/a.
        if (prefix.isEmpty())
          throw new PluginConfigException("ext:example-path needs a path prefix, e.g. ext:example-path:/private/");
        // A request with no URI never matches.
        return request -> null != request.uri() && request.uri().startsWith(prefix);
      }
    });
  }

  @Override
  public Map<String, ManagementAction> managementActions() {
    return Map.of("example-counts", new ManagementAction() {
      @Override
      public String description() {
        return "the events the example plugin has received, by type";
      }

      @Override
      public ActionResponse handle(final ManagementRequest request) {
        return new CountsResponse("example-counts", counter.counts());
      }
    }, "example-block", new ManagementAction() {
      @Override
      public String description() {
        return "replaces conf/lists/" + LIST + ".txt with the addresses in 'ip' (comma separated)";
      }

      @Override
      public ActionResponse handle(final ManagementRequest request) throws IOException {
        // Checked first, so an unauthorized caller leaves the list untouched.
        if (!request.isAuthorizedToWrite())
          return CountsResponse.error("example-block", "not authorized to write");
        final List<String> lines = new ArrayList<String>();
        final String ip = request.parameter("ip");
        if (null != ip) {
          for (final String address : ip.split(","))
            lines.add(address.trim());
        }
        try {
          // The blocks count is whatever writeList returns. An IllegalArgumentException from it
          // becomes an ERROR answer carrying its message, while an IOException propagates to the
          // caller.
          return new CountsResponse("example-block", Map.of("blocks", (long) context.writeList(LIST, lines)));
        } catch (final IllegalArgumentException e) {
          return CountsResponse.error("example-block", e.getMessage());
        }
      }
    });
  }
}
