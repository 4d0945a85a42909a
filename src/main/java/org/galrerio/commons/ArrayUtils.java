/*
 * Shuffles the array in place, swapping each slot from the end with a random slot at or below it.
 */
package org.galrerio.commons;

import java.util.Random;

public class ArrayUtils {
  
  public static <T> void shuffleArray(T[] a){
    int n = a.length;
    Random random = new Random();
    for (int i = n - 1; i > 0; i--) {
      // The bound i + 1 lets j equal i, so an element may stay where it is.
      int j = random.nextInt(i + 1);
      T temp = a[j];
      a[j] = a[i];
      a[i] = temp;
    }
  }
}
