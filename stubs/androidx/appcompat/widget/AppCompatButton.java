// Stand-in for androidx.appcompat's AppCompatButton: the registry serves appcompat only as an .aar
// that needs the Android Gradle build's merged resources. A plain Button, as the app uses it.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Button;

public class AppCompatButton extends Button {
	public AppCompatButton(Context context) {
		super(context);
	}
}
