/*
 * Exposes one permission name as a compile-time string constant, nested in a holder class named
 * permission.
 */
package com.mivevex.finder;

public final class Manifest {
    public static final class permission {
        public static final String finder=
                "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.mivevex.finder";
    }
}
