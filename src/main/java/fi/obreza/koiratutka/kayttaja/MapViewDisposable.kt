package fi.obreza.koiratutka.kayttaja

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose-tulos, joka tuhoaa kartan WebViewn ([WebView.destroy]), kun efekti poistuu.
 */
internal class MapViewDisposable(private val mapView: WebView) : DisposableEffectResult {
    /**
     * Called when the effect leaves; the WebView must not be used afterwards.
     */
    override fun dispose() {
        mapView.destroy()
    }
}
