/* Stand-in for the phone's WebView engine, absent under Robolectric: it parses a file chooser's result. */
package nz.evravan.stampcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public final class StandInWebViewEngine {

    public static void install() {
        // Each proxy's handler ignores which method was called, so every engine call returns
        // statics, and every Statics call parses a chooser result.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (self, parseFileChooserResult, args) -> {
                    Intent data = (Intent) args[1];
                    return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
                            ? new Uri[]{data.getData()} : null;
                });
        Object engine = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (self, getStatics, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", engine);
    }
}
