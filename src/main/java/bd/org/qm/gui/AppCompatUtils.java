/*
 * Sets an ImageButton's picture by passing the drawable straight to setImageDrawable.
 */
package bd.org.qm.gui;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

public class AppCompatUtils {

    public static void setImageButtonSrc(ImageButton button, Drawable drawable) {
        button.setImageDrawable(drawable);
    }
}
