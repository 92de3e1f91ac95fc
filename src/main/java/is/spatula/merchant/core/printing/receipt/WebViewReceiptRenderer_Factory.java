/*
 * Creates WebViewReceiptRenderer objects for injection from an Android Context and an
 * OkHttpClient, each supplied through a provider. get resolves both on every call and passes them
 * to newInstance, which calls the constructor with the same argument order.
 */
package is.spatula.merchant.core.printing.receipt;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class WebViewReceiptRenderer_Factory implements Factory<WebViewReceiptRenderer> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpProvider;

  public WebViewReceiptRenderer_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpProvider) {
    this.contextProvider = contextProvider;
    this.okHttpProvider = okHttpProvider;
  }

  @Override
  public WebViewReceiptRenderer get() {
    // Both dependencies are requested only when a renderer is built, never in this factory's
    // constructor.
    return newInstance(contextProvider.get(), okHttpProvider.get());
  }

  public static WebViewReceiptRenderer_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<OkHttpClient> okHttpProvider) {
    // Both javax.inject providers are wrapped so that the fields hold a single provider type.
    return new WebViewReceiptRenderer_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(okHttpProvider));
  }

  public static WebViewReceiptRenderer_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpProvider) {
    return new WebViewReceiptRenderer_Factory(contextProvider, okHttpProvider);
  }

  public static WebViewReceiptRenderer newInstance(Context context, OkHttpClient okHttp) {
    return new WebViewReceiptRenderer(context, okHttp);
  }
}
