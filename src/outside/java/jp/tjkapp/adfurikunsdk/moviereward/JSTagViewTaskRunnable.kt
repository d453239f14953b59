/*
 * Runs one of three steps on an AdfurikunJSTagView, chosen by mKind. Kind 0 loads the HTML, and
 * kind 1 reposts itself as kind 2 on the main-thread handler. Any other kind reports a load error
 * when the WebView bitmap is empty and otherwise draws the effect.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class JSTagViewTaskRunnable(val mTarget: AdfurikunJSTagView, val mKind: Int) :  Runnable {

    override fun run() {
        when (mKind) {
            0 -> {
                // JSTagのHTML出力
                mTarget.loadHTML()
            }
            // JSTagの後処理をメインスレッドで実行する
            1 -> AdfurikunSdk.getMainThreadHandler()?.post(JSTagViewTaskRunnable(mTarget, 2))
            else -> {
                val jstWebClient = mTarget.jstTagWebClient
                if (jstWebClient.isWebViewBitmapEmpty()) {
                    // WebViewの描画内容が空の場合
                    val listener = mTarget.listener
                    listener?.sendLoadError(jstWebClient.currentKey())
                    jstWebClient.loadAdErrorAction()
                } else {
                    // effect の表示
                    mTarget.drawEffect()
                }
            }
        }
    }
}
