package de.jalravex.tender;

import J.e_2;

/**
 * Adds nothing to e_2; onCreate only forwards to the superclass.
 */
public class DelegationService extends e_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
