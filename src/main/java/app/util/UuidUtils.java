/*
 * Returns a random UUID as 32 hexadecimal characters with its hyphens removed.
 */
package app.util;

import java.util.UUID;

public class UuidUtils {
    public static String genUUID(){
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
