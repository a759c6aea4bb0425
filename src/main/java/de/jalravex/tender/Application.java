/*
 * Application subclass whose onCreate only calls the superclass, adding no behaviour.
 */
package de.jalravex.tender;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
