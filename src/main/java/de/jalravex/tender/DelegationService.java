package de.jalravex.tender;

/**
 * Adds nothing to the library's DelegationService; onCreate only forwards to the superclass.
 */
public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
