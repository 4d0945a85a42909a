/*
 * Checks the commons utilities under Robolectric. A PrefBus value written through an instance must
 * be seen by the static calls, and the reverse. ZedEncryptor must round-trip text and answer the
 * string error on bad input. shuffleArray must permute an array in place.
 */
package org.galrerio.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    @Test
    public void prefBusKeepsValuesForInstanceAndStaticCalls() {
        Context context = RuntimeEnvironment.getApplication();
        PrefBus prefBus = new PrefBus(context);
        // Robolectric gives each test fresh preferences, so the key is absent and get returns
        // null.
        assertNull(prefBus.get("key"));
        prefBus.update("key", "one");
        prefBus.update("key", "two");
        assertEquals("two", prefBus.get("key"));

        PrefBus.beginInstance(context);
        // After beginInstance with the same context, the static calls read the stored values the
        // instance wrote, so the second update's "two" comes back.
        assertEquals("two", PrefBus.getValue("key"));
        PrefBus.updateValue("key", "three");
        assertEquals("three", new PrefBus(context).get("key"));
    }

    @Test
    public void zedEncryptorRoundTripsAsciiAndBengaliAndRejectsBadInput() {
        ZedEncryptor encryptor = new ZedEncryptor("0123456789abcdef");
        for (String text : new String[]{"Hello, world", "আমার সোনার বাংলা"}) {
            String secret = encryptor.encrypt(text);
            assertNotEquals(text, secret);
            assertEquals(text, encryptor.decrypt(secret));
        }
        // Both failures return the literal string error instead of throwing: decrypting text that
        // is not a secret, and encrypting with a 5-character key where the working key has 16.
        assertEquals("error", encryptor.decrypt("not a secret"));
        assertEquals("error", new ZedEncryptor("short").encrypt("text"));
    }

    @Test
    public void shuffleKeepsTheSameElementsInPlace() {
        Integer[] numbers = new Integer[50];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = i;
        }
        Integer[] original = numbers.clone();
        ArrayUtils.shuffleArray(numbers);
        // With 50 elements, an unchanged order after shuffling has a chance of only 1 in 50!, so
        // this check is not expected to fail; sorting afterwards proves that no element was lost
        // or duplicated.
        assertNotEquals(Arrays.asList(original), Arrays.asList(numbers));
        Arrays.sort(numbers);
        assertArrayEquals(original, numbers);
    }
}
