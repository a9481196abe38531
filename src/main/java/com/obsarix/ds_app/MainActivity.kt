/*
 * Bridges a Flutter UI to native Android features over the "flutter.io/customer" method channel.
 * It opens a URL in an external viewer, initialises and logs out of JXImManager, launches the
 * JXInitActivity customer service screen, and checks or requests photo, camera or storage
 * permissions. Each handled call stores its argument in a field and then calls a private helper
 * that reads that field, so the fields pass data from the channel handler to the helpers. Any
 * other method name is answered with notImplemented.
 */
package com.obsarix.ds_app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.quavenia.im.chat.common.entity.JXCustomerConfig
import com.quavenia.im.chat.manager.JXImManager
import com.quavenia.ui.utils.DialogUtils
import com.quavenia.ui.view.JXInitActivity

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    /**
     * Set by the "update" call and read by openUrl.
     */
    private var url: String = ""
    private var userId: String = ""
    private var permissionType: Int = 1; //1=相册，2=相机，其它=保存图片
    private val channelName = "flutter.io/customer"
    private var customerConfig: JXCustomerConfig = JXCustomerConfig()
    /**
     * Replaced by each "customer" call; openCustomerService reads its "cid" and "crm" keys.
     */
    private var customerInfo: HashMap<String, String> = HashMap();

    /**
     * Plugins are registered first, then every call on the channel is routed to handleMethodCall.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        //消息处理
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    private fun openCustomerService() {
        customerConfig.cid = customerInfo["cid"]
        val crm = customerInfo["crm"].toString()
        // Drops the first and last characters of the crm text, so "[vip]" becomes "vip"; a value
        // shorter than two characters makes substring throw.
        customerConfig.remark = crm.substring(1, crm.length - 1)
        // The config is set on the shared instance before JXInitActivity is started.
        JXImManager.Config.getInstance().customerConfig = customerConfig
        val intent = Intent(this, JXInitActivity::class.java);
        this.startActivity(intent)
    }

    /**
     * Matched in onRequestPermissionsResult to decide whether to hide the hint dialog.
     */
    private val permissionRequestCode = 1
    //存储权限
    private val storagePermissions = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    }else{
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    //摄像头权限
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "update" -> {
                // The !! throws if Flutter sends no argument; the reply is sent only after the
                // viewer activity is started.
                url = call.arguments<String>()!!
                openUrl()
                result.success(Unit)
            }
            "initCustomer" -> {
                //初始化瞬移客服
                userId = call.arguments<String>()!!
                initIm()
                result.success(Unit)
            }
            "logout" -> {
                logout()
                result.success(Unit)
            }
            "customer" -> {
                customerInfo = call.arguments<HashMap<String, String>>()!!
                openCustomerService()
                result.success(Unit)
            }
            "permission" -> {
                //权限
                permissionType = call.arguments<Int>()!!
                // The reply is true only when the permission is already granted; when a request is
                // launched, the reply is false and the user's later choice is not sent back over
                // the channel.
                result.success(checkAndRequestPermission())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun initIm() {
        //初始化瞬移客服
        JXImManager.getInstance().init(applicationContext, userId)
        JXImManager.getInstance().setDebugMode(true)
    }

    private fun logout(){
        //退出登录
        JXImManager.Login.getInstance().logout();
    }

    private fun checkAndRequestPermission(): Boolean {
        // 检查权限
        val permission:String = if (permissionType == 2) Manifest.permission.CAMERA else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            Manifest.permission.READ_MEDIA_IMAGES
        }else{
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale test uses the same permission as the check. It is true when the user
            // denied before without blocking further prompts, and in that case only a toast
            // pointing to system settings is shown, with no new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, if(permissionType!=2) {if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                Manifest.permission.READ_MEDIA_IMAGES
            }else{
                Manifest.permission.READ_EXTERNAL_STORAGE
            }}else Manifest.permission.CAMERA)) {
                // 显示提示信息
                val text = when(permissionType){
                    1 -> {"获取相册失败，请到系统设置中授权存储权限！"}
                    2 -> {"获取相机失败，请到系统设置中授权相机权限！"}
                    else -> {"无法保存图片，请到系统设置中授权存储权限！"}
                }
                val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                // 显示请求权限的介绍
                if(permissionType == 1)
                {
                    // With no rationale (a first request or a permanent denial), an explanation
                    // dialog is shown with the system request; types 1 and 3 request the storage
                    // set, type 2 only the camera.
                    val dialog = DialogUtils(this)
                    dialog.showHintDialog("权限使用说明：\n当你使用App时，会在店主入住-添加图片点击相册时获取存储权限，用于上传图片。不授权上述权限，不影响App其它功能使用。")
                    ActivityCompat.requestPermissions(this, storagePermissions, permissionRequestCode)
                }else if(permissionType == 2){
                    val dialog = DialogUtils(this)
                    dialog.showHintDialog("权限使用说明：\n当你使用App时，会在店主入住-添加图片点击相机时获取存储权限,摄像头权限，用于,拍照上传图片。不授权上述权限，不影响App其它功能使用。")
                    ActivityCompat.requestPermissions(this, cameraPermissions, permissionRequestCode)
                }else{
                    val dialog = DialogUtils(this)
                    dialog.showHintDialog("权限使用说明：\n当你使用App时，会在分享-保存图片时获取存储权限，用于保存图片。不授权上述权限，不影响App其它功能使用。")
                    ActivityCompat.requestPermissions(this, storagePermissions, permissionRequestCode)
                }
            }
            // False covers both outcomes: a prompt was launched, or only a toast was shown.
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // This runs whether the user granted or denied, and the results are not forwarded to
            // Flutter.
            val dialog = DialogUtils(this)
            dialog.hideHintDialog()
        }
    }

    private fun openUrl() {
        // The URL opens in whatever app handles ACTION_VIEW for it; startActivity throws if no app
        // does.
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }
}
