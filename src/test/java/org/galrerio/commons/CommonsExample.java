/*
 * Prints, rather than asserts, how the utilities are called: a PrefBus instance over the
 * application context, the static PrefBus calls after beginInstance, a round trip through the
 * default ZedEncryptor for an ASCII and a Bengali string, and an in-place shuffle.
 */
package org.galrerio.commons;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How a caller uses the utilities, run under Robolectric since PrefBus needs a Context (README:
 * mvn -B test -Dtest=CommonsExample).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonsExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        PrefBus prefBus = new PrefBus(context);
        // The key has not been set yet; CommonsTest shows that get returns null in this case, so
        // this prints null.
        System.out.println("PrefBus new key: " + prefBus.get("city"));
        prefBus.update("city", "Dhaka");
        System.out.println("PrefBus after update: " + prefBus.get("city"));
        PrefBus.beginInstance(context);
        PrefBus.updateValue("language", "bn");
        System.out.println("PrefBus static value: " + PrefBus.getValue("language"));

        ZedEncryptor encryptor = ZedEncryptor.getDefault();
        for (String text : new String[]{"Hello, world", "আমার সোনার বাংলা"}) {
            String secret = encryptor.encrypt(text);
            // Only the printed secret is trimmed, so encrypt's output may end in whitespace such
            // as a line break; decrypt receives the untrimmed string.
            System.out.println("ZedEncryptor: " + text + " -> " + secret.trim() + " -> " + encryptor.decrypt(secret));
        }

        Integer[] numbers = {1, 2, 3, 4, 5, 6};
        // shuffleArray reorders the array it is passed, so the printed array itself shows the new
        // order.
        ArrayUtils.shuffleArray(numbers);
        System.out.println("ArrayUtils.shuffleArray: " + Arrays.toString(numbers));
    }
}
