/*
 * Lets the user start an image crop from two buttons, open a folder of saved images, and watch a
 * looping promotional video list. onCreate wires the clicks, stores the storage and camera
 * permission state under "PERMISSIONS" in the "senddata" preferences, and fetches a JSON list with
 * Volley when a network is active. The parsed rows fill appVideoArrayList, which the adapter
 * shares; downloadVideoAsync then calls Utils.saveAllVideoFile off the main thread, and
 * onPostExecute shows the section and calls videoSegment. Crop results go to Edit_PhotoActivity as
 * a file path or, failing that, as a Uri.
 */
package com.evmevia.photolab

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.security.NetworkSecurityPolicy
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.evmevia.photolab.adapter.AppListShowAdapter
import com.evmevia.photolab.custom.ImageUtils
import com.evmevia.photolab.custom.Utils
import com.evmevia.photolab.easypermissions.EasyPermissions
import com.evmevia.photolab.model.AppClass
import com.evmevia.photolab.model.ImageShow
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.util.ArrayList

import kotlin.random.Random

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    private val RC_WRITE_READ_EXTERNAL : Int = 124
    lateinit var camera_path: String
    lateinit var imagePicker: ImagePicker
    lateinit var cameraImagePicker: CameraImagePicker
    lateinit var appListShowAdapter : AppListShowAdapter
    /**
     * Stays null until onResume loads it; the folder click reads it with !!, which relies on
     * onResume having run before the user can tap.
     */
    private var listImage: List<ImageShow>? = null
    /**
     * Holds the "PERMISSIONS" flag, "YES" or "NO", written by ReadAndWriteExternal and read by the
     * camera and gallery clicks.
     */
    internal lateinit var prefsendData: SharedPreferences
    private var appArrayList: ArrayList<AppClass>? = null
    /**
     * The same list instance is handed to the adapter in onCreate and is mutated in place by
     * RequestAppVideoList, so reassigning it would leave the adapter showing the old list.
     */
    private var appVideoArrayList: ArrayList<AppClass>? = null

    protected val REQUEST_CAMERA = 1
    protected val SELECT_FILE = 2

    var lnl_camera: LinearLayout? = null
    var lnl_gallery: LinearLayout? = null
    var lnl_Folder: LinearLayout? = null
    lateinit var fileImage: File
    private var selectedImageUri: Uri? = null
    var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        lnl_camera = findViewById(R.id.lnl_camera) as LinearLayout
        lnl_gallery = findViewById(R.id.lnl_gallery) as LinearLayout
        lnl_Folder = findViewById(R.id.lnl_Folder) as LinearLayout


        prefsendData = applicationContext.getSharedPreferences("senddata", MODE_PRIVATE)

        // Checks or requests the permissions at start; request code 0 has no case in
        // onPermissionsGranted, so a grant from this dialog opens nothing.
        ReadAndWriteExternal(0)


        lnl_camera!!.setOnClickListener(View.OnClickListener {

            // The flag counts as missing when it is "NO" or empty, and the default "" covers a
            // first run with nothing stored. The check then runs again with code 1, so a grant
            // from the dialog opens the crop screen through onPermissionsGranted.
            if (prefsendData.getString("PERMISSIONS", "").equals("NO", ignoreCase = true) || prefsendData.getString("PERMISSIONS", "").equals("", ignoreCase = true) || prefsendData.getString("PERMISSIONS", "")!!.isEmpty()) {
                ReadAndWriteExternal(1)
            } else {
                // Replaces this thread's StrictMode policy with permitAll, so no thread checks
                // apply from here on, not only for the crop launch.
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
                // Square crop whose result is at least 200 by 200 pixels.
                CropImage.activity()
                        .setMinCropResultSize(200, 200)
                        .setAspectRatio(200, 200)
                        .start(this@MainActivity)
            }

        })

        lnl_gallery!!.setOnClickListener(View.OnClickListener {

            if (prefsendData.getString("PERMISSIONS", "").equals("NO", ignoreCase = true) || prefsendData.getString("PERMISSIONS", "").equals("", ignoreCase = true) || prefsendData.getString("PERMISSIONS", "")!!.isEmpty()) {
                ReadAndWriteExternal(1)
            } else {
                // Rectangle at a 720 to 940 ratio with no minimum result size.
                CropImage.activity()
                        .setAspectRatio(720, 940)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .start(this@MainActivity)
            }
        })

        lnl_Folder!!.setOnClickListener(View.OnClickListener {

            // An empty folder shows a toast instead of opening the image list.
            if(listImage!!.size == 0){
                Toast.makeText(applicationContext,"Haven't image in folder.",Toast.LENGTH_LONG).show()
            }else{
                Log.e("listImage "," :: "+listImage!!.size)
                startActivity(Intent(this@MainActivity,ShowAllImageActivity::class.java))
            }

        })

        appArrayList = ArrayList<AppClass>()
        appVideoArrayList = ArrayList<AppClass>()

        appListShowAdapter = AppListShowAdapter(this@MainActivity, appVideoArrayList!!)
        rvAppList.adapter = appListShowAdapter

        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted

        // Without an active network the list stays empty and onResume never calls videoSegment.
        if (isNetworkConnected) {
            RequestAppVideoList()
        }
    }


    /**
     * Picks a random entry, takes the last "/" segment of its app_video as the file name and plays
     * that file from local storage in a loop. For "a/b/clip.mp4" the path ends in the
     * app_video_folder_name folder, then ".Video/clip.mp4". Random.nextInt(0, 0) throws on an
     * empty list, which the catch absorbs; both callers check the size first.
     */
    private fun videoSegment() {
        try {
            val pos = Random.nextInt(0, appVideoArrayList!!.size)

            val filename = appVideoArrayList!![pos].app_video
            val videoFileVaues = filename!!.split("/").toTypedArray()
            val fileName_new = videoFileVaues[videoFileVaues.size - 1]

            Log.e("url", appVideoArrayList!![0].app_video)

            txtSuggAppName.setText(appVideoArrayList!![pos].app_name)
            txtSuggAppDesc.setText(appVideoArrayList!![pos].app_desc)

            // pos is captured by this listener and the next one, so both taps open the app_url of
            // the entry shown.
            txtSuggAppLink.setOnClickListener(View.OnClickListener {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(appVideoArrayList!![pos].app_url)
                startActivity(i)
            })

            videoView.setOnClickListener(View.OnClickListener {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(appVideoArrayList!![pos].app_url)
                startActivity(i)
            })




            val folderNameVideo =Environment.getExternalStorageDirectory().toString() + File.separator + resources.getString(R.string.app_video_folder_name) + File.separator + ".Video/"+ fileName_new;

            videoView.setVideoPath(folderNameVideo)
            videoView.start()
            videoView.setZOrderOnTop(true)

            // Restarting on completion makes the video loop for as long as the view stays
            // attached.
            videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer?) {
                    videoView.start()
                }
            })

        } catch (e: Exception) {
            // Any exception, such as a null app_video, is printed and the section is left as it
            // was.
            e.printStackTrace()
        }
    }

    /**
     * Lists the app folder on external storage. Inserting each entry at index 0 reverses the order
     * listFiles gave, so a, b, c becomes c, b, a. listFiles returns null when the folder is
     * missing or unreadable, which yields an empty list.
     */
    public fun loadfileSD(): List<ImageShow> {
        val tFileList = ArrayList<ImageShow>()
        val path = Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.app_folder_name)

        val f = File(path)
        val files = f.listFiles()
        if (files != null)
            for (i in files.indices)

                tFileList.add(0, ImageShow(files[i].path, files[i].name))

        return tFileList
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied with the same
        // request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this@MainActivity)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            when (requestCode) {

                // image chosen from the device
                3111 -> {
                    if (!::imagePicker.isInitialized) {
                        initPickers()
                    } else
                        imagePicker.submit(data)
                }

                // image taken with the camera
                4222 -> {
                    // The picker is rebuilt and pointed at camera_path before submit; camera_path
                    // must have been set by then, since reading an unset lateinit property throws.
                    if (!::cameraImagePicker.isInitialized) {
                        initPickers()
                        cameraImagePicker.reinitialize(camera_path)
                    }
                    cameraImagePicker.submit(data)
                }

                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == RESULT_OK) {
                        val resultUri = result.uri

                        val filePath = resultUri.getPath()
                        // The cropped file is handed to ImageUtils.compressImage by its path; this
                        // needs a Uri that has a path, because a null path throws at !!.
                        ImageUtils.compressImage(filePath!!)

                        selectedImageUri = result.uri

                        if (selectedImageUri != null) {
                            // Assigning intent here replaces the activity's own intent through
                            // setIntent.
                            intent = Intent(this@MainActivity, Edit_PhotoActivity::class.java)
                            try {
                                // Tries a filesystem path first with realPath true; if
                                // getRealPathFromURI throws, the Uri itself is sent with realPath
                                // false, so Edit_PhotoActivity has to read "realPath" to know what
                                // "uri" holds.
                                intent.putExtra("uri", getRealPathFromURI(selectedImageUri!!))
                                intent.putExtra("realPath", true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                intent.putExtra("uri", selectedImageUri)
                                intent.putExtra("realPath", false)
                            }

                            startActivity(intent)

                        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                            val error = result.error
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds both pickers. Each callback compresses the first chosen image and keeps the result in
     * fileImage; the camera callback also stores it in camera_path, which the 4222 branch later
     * passes to reinitialize.
     */
    private fun initPickers() {
        imagePicker = ImagePicker(this@MainActivity)
        imagePicker.setImagePickerCallback(object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                if (images != null) {
                    val imgfilePath = images.get(0).originalPath
                    val newfilePath = ImageUtils.compressImage(imgfilePath!!)
                    fileImage = File(newfilePath)
                    if (fileImage.exists()) {
                    }
                }
            }

            override fun onError(message: String?) {
            }
        })

        cameraImagePicker = CameraImagePicker(this@MainActivity)
        cameraImagePicker.setDebugglable(true)
        cameraImagePicker.setCacheLocation(200)
        cameraImagePicker.shouldGenerateMetadata(true)


        cameraImagePicker.setImagePickerCallback(object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                if (images != null) {
                    val imgfilePath = images.get(0).originalPath
                    camera_path = ImageUtils.compressImage(imgfilePath!!)
                    fileImage = File(camera_path)

                    if (fileImage.exists()) {
                    }

                }
            }

            override fun onError(message: String?) {
            }
        })
    }


    /**
     * Stores "YES" only when all three permissions are held. Otherwise it requests them with code
     * as the request code and stores "NO" at once, before the user answers. For example, a camera
     * tap with "NO" calls this with 1, and a grant opens the crop via onPermissionsGranted, but
     * the flag stays "NO" until a later call finds the permissions held.
     */
    public fun ReadAndWriteExternal(code:Int) {
        val perms = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        if (EasyPermissions.hasPermissions(this@MainActivity, *perms)) {
            Log.e("Permissions If ", " : :: : ")

            val prefeditData = prefsendData.edit()
            prefeditData.putString("PERMISSIONS", "YES")
            prefeditData.apply()


        } else {
            EasyPermissions.requestPermissions(this@MainActivity, "This app needs access to Read Storage.", code, *perms)
            Log.e("Permissions Else ", " : :: : ")

            val prefeditData = prefsendData.edit()
            prefeditData.putString("PERMISSIONS", "NO")
            prefeditData.apply()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>?) {
        when (requestCode) {
            // Only code 1 opens the cropper, here at a 1 to 2 ratio with a 300 by 400 minimum,
            // unlike the camera button's square settings.
            1 -> {
                CropImage.activity()
                        .setMinCropResultSize(300, 400)
                        .setAspectRatio(1, 2)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .start(this)
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>?) {

    }

    /**
     * Returns the DATA column of the first row. An empty cursor makes moveToFirst return false,
     * and getString then throws as well, which also reaches the caller's catch.
     */
    public fun getRealPathFromURI(uri: Uri): String {
        val cursor = contentResolver.query(uri, null, null, null, null)
        // use closes the cursor on return and on a throw.
        cursor!!.use {
            cursor.moveToFirst()
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            // getColumnIndex returns -1 when DATA is absent, and getString then throws. A null
            // cursor throws at cursor!!. Both reach the caller's catch.
            return cursor.getString(index)
        }
    }



    override fun onResume() {
        super.onResume()
        // Rescanned on every resume, so the count reflects images saved while another activity was
        // in front.
        listImage = loadfileSD()
        if(listImage == null){
            tvCount.text = "0"
        }else
            tvCount.text = listImage!!.size.toString()

        // On the first resume the list is still empty because the request is asynchronous, so the
        // first video starts from onPostExecute; later resumes replay from here.
        if(appVideoArrayList!!.size>0){
            videoSegment()
        }
    }

    /**
     * Expects a JSON object whose "crosspromodata" array holds one app per row. A missing key
     * throws JSONException and stops the loop, leaving only the rows parsed so far and skipping
     * the adapter update and the download.
     */
    private fun RequestAppVideoList() {
        val queue = Volley.newRequestQueue(this@MainActivity)
        val url = "https://www.promo-apps.example/crosspromotion/CrossPromo.php"

        val getRequest = StringRequest(Request.Method.GET, url,

                Response.Listener<String> { response ->


                    // A body that isn't the expected list, such as an error page, is logged like a
                    // failed request.
                    try {
                        val json = JSONObject(response)
                        val data = json.getJSONArray("crosspromodata")
                        // Cleared before refilling so a repeated request does not add duplicates.
                        appVideoArrayList!!.clear()

                        for (i in 0 until data.length()) {
                            val dataRow = data.getJSONObject(i)
                            val app = AppClass()

                            app.app_id = dataRow.getString("AppStoreId")
                            app.app_name = dataRow.getString("appname")
                            app.app_video = dataRow.getString("appvideourl")
                            app.app_logo = dataRow.getString("appiconurl")
                            app.app_url = dataRow.getString("appstoreurl")
                            app.app_desc = dataRow.getString("description")

                            // An exact string compare: a row whose id is "7" is left out, but "07"
                            // is kept.
                            if (!dataRow.getString("id").equals("7")) {
                                appVideoArrayList!!.add(app)
                            }
                        }

                        // Volley delivers this listener on the main thread, so the adapter can be
                        // updated directly.
                        this@MainActivity.appListShowAdapter.notifyDataSetChanged()

                        downloadVideoAsync().execute()
                    } catch (e: JSONException) {
                        Log.e("Error", "" + e)
                    }


                }, Response.ErrorListener { error ->
            Log.e("Error", "" + error)
        })
        queue.add(getRequest)


    }

    /**
     * An inner class so it can reach the activity's list and views. doInBackground runs on a
     * worker thread and onPostExecute on the main thread.
     */
    inner class downloadVideoAsync(): AsyncTask<Void,Void,String>() {

        override fun doInBackground(vararg params: Void?): String {

            try {
                // A failure is only printed; onPostExecute still shows the section whenever the
                // list has entries.
                Utils.saveAllVideoFile(this@MainActivity,appVideoArrayList!!)
                Log.e("in back","downloadVideoAsync")
            } catch (e   :Exception) {
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // Shows the section and starts playback only when at least one entry survived parsing;
            // otherwise both views are hidden.
            if(appVideoArrayList!!.size>0){
                nstScroll.visibility = View.VISIBLE
                txtOtherAppTitle.visibility = View.VISIBLE
                videoSegment()
            }else{
                nstScroll.visibility = View.GONE
                txtOtherAppTitle.visibility = View.GONE
            }

        }
    }

    private val isNetworkConnected: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // True whenever there is an active network, whether or not it actually reaches the
            // server.
            return cm.activeNetworkInfo != null
        }
}
