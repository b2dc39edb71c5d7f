/*
 * Generates a starter module project on disk from an id, version, Java package, class name and SDK
 * coordinates. write creates the directory tree first, then fills each file from a template method
 * that returns text, and put writes each one as UTF-8. The templates agree with each other by
 * construction: the spec's entrypoint is the package plus the class name, the source and test
 * files are named after that class, and the README's package file name is built from the same
 * artifact and version that the settings and build files use.
 */
package com.rennerio.scadaops.kernel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a module's gradle project: build files, a module spec, the entry point, a test, and a
 * README.
 */
final class Scaffold {
  /**
   * Holds only static helpers, so no instance is ever made.
   */
  private Scaffold() {}

  /**
   * All seven arguments are spliced into templates as given, so the package and class name must be
   * valid Java identifiers for the generated sources to compile. Running it again over an existing
   * directory replaces every file it writes.
   */
  static void write(
      Path dir, String id, String version, String pkg, String name, String sdkRepo, String sdk)
      throws IOException {
    // The project name swaps dots for hyphens, so an id of "acme.hello" gives the artifact
    // "acme-hello", which the README reuses in the package file name.
    String artifact = id.replace('.', '-');
    // The package becomes nested folders, so "com.example.hello" resolves to
    // src/main/java/com/example/hello; the test path below mirrors it under src/test/java.
    Path sources = dir.resolve("src/main/java").resolve(pkg.replace('.', '/'));
    Path tests = dir.resolve("src/test/java").resolve(pkg.replace('.', '/'));
    // Directories are made before any put because Files.writeString does not create missing parent
    // folders. createDirectories also succeeds when the folders already exist.
    Files.createDirectories(sources);
    Files.createDirectories(tests);
    // This folder holds module.json, the spec path that every command in the README passes.
    Files.createDirectories(dir.resolve("src/scadaopsmodule"));
    put(dir.resolve("settings.gradle.kts"), "rootProject.name = \"" + artifact + "\"\n");
    // The build file takes the SDK repository as the default for the sdkRepository Gradle
    // property, and the SDK version for both the compile-only and the test dependency.
    put(dir.resolve("build.gradle.kts"), build(sdkRepo, sdk, version));
    // The spec's entrypoint is the package joined to the class name, which is the same class the
    // next step writes.
    put(dir.resolve("src/scadaopsmodule/module.json"), spec(id, version, pkg, name));
    // The generated class is public, and Java requires a public class to sit in a file of its own
    // name, so the file is named after the class.
    put(sources.resolve(name + ".java"), module(id, pkg, name));
    // The test class is the class name plus "Test", matching this file name for the same reason.
    put(tests.resolve(name + "Test.java"), test(id, pkg, name));
    put(dir.resolve("README.md"), readme(id, artifact, version, name));
    // The ignore list keeps build output, packaged modules and the publisher folder out of version
    // control. The README explains that publisher holds the private signing key made by the first
    // package run.
    put(dir.resolve(".gitignore"), "build/\n.gradle/\n*.scadaopsmodule\npublisher/\n");
  }

  private static void put(Path path, String text) throws IOException {
    // The default open options create the file or truncate an existing one, so each write replaces
    // earlier content completely.
    Files.writeString(path, text, StandardCharsets.UTF_8);
  }

  /**
   * Placeholders are filled in order: the project version, then the fallback repository, then the
   * SDK version twice. The second SDK use is a testImplementation dependency, which lets the
   * generated tests see SDK classes at run time even though the main code only compiles against
   * them.
   */
  private static String build(String sdkRepo, String sdk, String version) {
    // -Werror makes every lint warning fail the compile. The staging task syncs the jar and the
    // runtime classpath, minus sdk-*.jar, into build/module-runtime, the directory that the
    // README's validate, test and package commands read. Because it is a Sync, it also deletes
    // files there that are no longer produced.
    return """
        plugins { `java-library` }
        version = "%s"
        java { toolchain.languageVersion.set(JavaLanguageVersion.of(21)) }
        repositories {
            // The gateway's staged SDK repository (./gradlew :sdk-api:publishAllPublicationsToSdkStagingRepository
            // in the SCADAOps checkout), or a Maven repository that holds com.rennerio.scadaops:sdk-api.
            maven { url = uri(providers.gradleProperty("sdkRepository").orElse("%s")) }
            mavenCentral()
        }
        dependencies {
            // Host supplied: compile against the SDK, never bundle it.
            compileOnly("com.rennerio.scadaops:sdk-api:%s")
            testImplementation("com.rennerio.scadaops:sdk-api:%s")
            testImplementation(platform("org.junit:junit-bom:5.11.4"))
            testImplementation("org.junit.jupiter:junit-jupiter")
            testRuntimeOnly("org.junit.platform:junit-platform-launcher")
        }
        tasks.withType<JavaCompile>().configureEach {
            options.release.set(21)
            options.compilerArgs.addAll(listOf("-Xlint:all", "-Werror"))
        }
        tasks.test { useJUnitPlatform() }
        tasks.jar { isPreserveFileTimestamps = false; isReproducibleFileOrder = true }
        // The runtime directory scadaops module validate/test/package read: the module jar and its
        // own dependencies; SDK jars stay out (the host provides them).
        val stageModuleRuntime by tasks.registering(Sync::class) {
            dependsOn(tasks.jar)
            from(tasks.jar)
            from(configurations.runtimeClasspath) { exclude("sdk-*.jar") }
            into(layout.buildDirectory.dir("module-runtime"))
        }
        """
        .formatted(version, sdkRepo, sdk, sdk);
  }

  /**
   * The values go between JSON quotes exactly as given, so they must contain no quote or backslash
   * for the spec to parse.
   */
  private static String spec(String id, String version, String pkg, String name) {
    // The only capability requested is route extension, which the generated module needs to mount
    // its hello route; resourceTypes and dependencies start empty.
    return """
        {
          "id": "%s",
          "version": "%s",
          "entrypoint": "%s.%s",
          "capabilities": [
            "com.rennerio.scadaops/routes.extend"
          ],
          "resourceTypes": [],
          "dependencies": []
        }
        """
        .formatted(id, version, pkg, name);
  }

  /**
   * Indexed placeholders let values repeat: 1 is the package, 2 the module id and 3 the class
   * name. With id "acme.hello" the documented route is GET /api/v1/ext/acme.hello/hello.
   */
  private static String module(String id, String pkg, String name) {
    // The generated start refuses to run before prepare and asks the context for the route
    // registry. It hands the registration handle to context.own so the host can withdraw it, and a
    // Failure while mounting is only logged, so start still returns normally. Doubled backslashes
    // in the handler become single ones in the written file, so its string literal yields the body
    // {"module":"<id>","message":"hello"}.
    return """
        package %1$s;

        import com.rennerio.scadaops.sdk.Failure;
        import com.rennerio.scadaops.sdk.GatewayModule;
        import com.rennerio.scadaops.sdk.Invocation;
        import com.rennerio.scadaops.sdk.ModuleContext;
        import com.rennerio.scadaops.sdk.RouteContribution;
        import com.rennerio.scadaops.sdk.RouteExtensions;
        import java.time.Duration;

        /**
         * %2$s: a gateway module built against the public SDK only. {@code prepare} receives the
         * module context; {@code start} mounts {@code GET /api/v1/ext/%2$s/hello} through the
         * host's route registry when the gateway offers one. Every handle the host returns is
         * owned by the context, so the host withdraws it when the module stops.
         */
        public final class %3$s implements GatewayModule {
          public static final String ID = "%2$s";
          private static final System.Logger LOG = System.getLogger(%3$s.class.getName());

          private ModuleContext context;

          @Override
          public void prepare(ModuleContext context) {
            this.context = context;
          }

          @Override
          public void start() {
            if (context == null) throw new IllegalStateException("Module not prepared");
            Invocation invocation = context.invocation(Duration.ofSeconds(10));
            try {
              context
                  .find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
                  .ifPresentOrElse(
                      routes -> context.own(routes.call(invocation, r -> r.register(invocation, hello()))),
                      () -> LOG.log(System.Logger.Level.INFO, "No route registry: hello is not mounted"));
            } catch (Failure failure) {
              LOG.log(System.Logger.Level.WARNING, "hello not mounted: " + failure.getMessage());
            }
          }

          /** {@code GET hello}: any signed-in caller; answers the module id. */
          static RouteContribution hello() {
            return new RouteContribution() {
              @Override
              public Descriptor descriptor() {
                return new Descriptor(ID, Method.GET, "hello", null, "Says hello");
              }

              @Override
              public Response handle(Request request) {
                return Response.ok("{\\"module\\":\\"" + ID + "\\",\\"message\\":\\"hello\\"}");
              }
            };
          }
        }
        """
        .formatted(pkg, id, name);
  }

  /**
   * Uses the same placeholder numbering as module: package, module id, class name.
   */
  private static String test(String id, String pkg, String name) {
    // The generated test drives the module through a fake context. own collects every handle; the
    // fake registry adds routes to mounted and returns a closer that removes them; find answers
    // only for the route service. Closing the owned handles must empty mounted, which proves the
    // registration went through own. The body check looks for the module id in quotes.
    return """
        package %1$s;

        import static org.junit.jupiter.api.Assertions.*;

        import com.rennerio.scadaops.sdk.ExtensionDescriptor;
        import com.rennerio.scadaops.sdk.Invocation;
        import com.rennerio.scadaops.sdk.ManagedExecution;
        import com.rennerio.scadaops.sdk.ModuleContext;
        import com.rennerio.scadaops.sdk.NamespacedId;
        import com.rennerio.scadaops.sdk.ResourceType;
        import com.rennerio.scadaops.sdk.RouteContribution;
        import com.rennerio.scadaops.sdk.RouteExtensions;
        import com.rennerio.scadaops.sdk.ServiceHandle;
        import com.rennerio.scadaops.sdk.ServiceKey;
        import java.nio.charset.StandardCharsets;
        import java.time.Duration;
        import java.time.Instant;
        import java.util.ArrayList;
        import java.util.List;
        import java.util.Map;
        import java.util.Optional;
        import java.util.UUID;
        import java.util.function.Function;
        import org.junit.jupiter.api.Test;

        /** The module mounts its route through a fake route registry and answers a request. */
        class %3$sTest {
          final List<RouteContribution> mounted = new ArrayList<>();
          final List<AutoCloseable> owned = new ArrayList<>();

          @Test
          void mountsHelloAndAnswers() throws Exception {
            %3$s module = new %3$s();
            module.prepare(context());
            module.start();
            assertEquals(1, mounted.size());
            RouteContribution route = mounted.get(0);
            assertEquals("hello", route.descriptor().path());
            RouteContribution.Request request =
                new RouteContribution.Request(
                    invocation(), UUID.randomUUID(), RouteContribution.Method.GET, Map.of(), Map.of(), Map.of(), null, new byte[0]);
            assertEquals(200, route.handle(request).status());
            assertTrue(new String(route.handle(request).body(), StandardCharsets.UTF_8).contains("\\"%2$s\\""));
            for (AutoCloseable handle : owned) handle.close();
            assertTrue(mounted.isEmpty(), "stopping withdraws the route");
          }

          static Invocation invocation() {
            return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
          }

          /** A fake host offering only the route registry. */
          private ModuleContext context() {
            RouteExtensions routes =
                new RouteExtensions() {
                  @Override
                  public AutoCloseable register(Invocation invocation, RouteContribution route) {
                    mounted.add(route);
                    return () -> mounted.remove(route);
                  }

                  @Override
                  public List<Route> routes(Invocation invocation) {
                    return mounted.stream().map(r -> new Route("%2$s", r.descriptor())).toList();
                  }
                };
            return new ModuleContext() {
              @Override
              public String moduleId() {
                return "%2$s";
              }

              @Override
              public <T extends AutoCloseable> T own(T resource) {
                owned.add(resource);
                return resource;
              }

              @Override
              public <T> void register(ServiceKey<T> key, T service) {}

              @Override
              public void register(ExtensionDescriptor descriptor) {}

              @Override
              public void register(ResourceType resourceType) {}

              @Override
              public <T> ServiceHandle<T> require(ServiceKey<T> key) {
                throw new UnsupportedOperationException();
              }

              @Override
              @SuppressWarnings("unchecked")
              public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
                if (!typeId.equals(RouteExtensions.SERVICE)) return Optional.empty();
                return Optional.of(
                    new ServiceHandle<>() {
                      @Override
                      public <R> R call(Invocation invocation, Function<T, R> action) {
                        return action.apply((T) routes);
                      }
                    });
              }

              @Override
              public ManagedExecution execution() {
                throw new UnsupportedOperationException();
              }

              @Override
              public Invocation invocation(Duration timeout) {
                return %3$sTest.invocation();
              }
            };
          }
        }
        """
        .formatted(pkg, id, name);
  }

  /**
   * Placeholders: 1 is the id used as heading, 2 and 3 are the artifact and version that form the
   * package file name, and 4 is the class name shown as entry point.
   */
  private static String readme(String id, String artifact, String version, String name) {
    // A doubled backslash at a line end is written as a single one, the shell's line continuation
    // in the command block. The package file it names ends in .scadaopsmodule, which the generated
    // .gitignore excludes.
    return """
        # %1$s

        A SCADAOps gateway module built against the public SDK only (`com.rennerio.scadaops:sdk-api`,
        compile-only; the gateway provides it at run time). Entry point: `%4$s`.

        ## Developer loop

        ```sh
        gradle build stageModuleRuntime                      # compile, test, stage build/module-runtime
        scadaops module validate src/scadaopsmodule/module.json build/module-runtime
        scadaops module test src/scadaopsmodule/module.json build/module-runtime
        scadaops module package src/scadaopsmodule/module.json build/module-runtime publisher \\
          build/%2$s-%3$s.scadaopsmodule
        scadaops module install-dev build/%2$s-%3$s.scadaopsmodule --gateway http://localhost:8088 \\
          --api-key "$SCADAOPS_API_KEY" --trust
        ```

        `scadaops module` is `bin/scadaops module` in a gateway distribution, or
        `./gradlew :gateway-kernel:moduleCli --args='...'` in the SCADAOps checkout. The first
        `package` generates a development publisher key pair in `publisher/` (`publisher.pk8` is
        the private key; keep it out of version control; `publisher.der` is what a gateway trusts).
        `install-dev --trust` enrolls that key on the gateway for this module id only; use it on
        development gateways, and the console's System > Modules on anything else.

        The API key is an administrator's key from Account > API keys.
        """
        .formatted(id, artifact, version, name);
  }
}
