package e2

import android.util.Log
import com.example.myapplication.MainApplication
import com.zenriria.listener.InitListener

/** Logs the ad SDK's start-up result; ads load later whether or not it succeeded. */
class SdkInitListener(private val app: MainApplication) : InitListener {
    override fun onSuccess() {
        Log.d("MainApplication", "YFSdk 初始化成功")
    }

    override fun onError(code: Int, msg: String?) {
        Log.e("MainApplication", "YFSdk 初始化失败: $code $msg")
    }
}
