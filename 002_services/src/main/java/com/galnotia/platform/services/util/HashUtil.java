/*
 * Produces a case-insensitive MD5 fingerprint of a string as base-62 text, and turns such text
 * back into the 32-character hex digest through Base62.
 */
package com.galnotia.platform.services.util;

import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Optional;

public class HashUtil {

    private static HashFunction hashFunction = null;

    private static HashFunction md5() {
        hashFunction = Hashing.md5();
        if (hashFunction != null)
            return hashFunction;

        synchronized (hashFunction) {
            if (hashFunction == null) {
                return Hashing.md5();
            }
            return hashFunction;
        }
    }

    public static Optional<String> getHash(String msg) {
        if (msg == null || msg.isEmpty()) {
            return Optional.empty();
        }
        // Lowercasing first makes "ABC" and "abc" produce the same hash.
        msg =  msg.toLowerCase();
        // The digest's hex string is what Base62.encode parses.
        return Optional.of(Base62.encode(md5().hashString(msg, Charsets.UTF_8).toString()));
    }

    public static String fromBase62(String hash) {
        return Base62.decode(hash);
    }

}
