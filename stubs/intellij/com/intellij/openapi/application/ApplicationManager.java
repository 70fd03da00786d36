// Stand-in for the IntelliJ Platform: ApplicationManager holding the one Application.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static volatile Application application;

    private ApplicationManager() {
    }

    public static Application getApplication() {
        Application app = application;
        if (app == null) {
            synchronized (ApplicationManager.class) {
                app = application;
                if (app == null) {
                    // This stub creates the Application lazily; the platform sets its application
                    // at startup.
                    app = new Application();
                    application = app;
                }
            }
        }
        return app;
    }
}
