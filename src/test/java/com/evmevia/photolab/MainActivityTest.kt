/*
 * Exercises MainActivity under Robolectric with no active network, so no promotion request leaves.
 * Tests start the activity with or without the storage and camera permissions, tap its buttons,
 * and follow the intents it starts: permission requests, the cropper, the editor and the gallery.
 * The crop helper plays the cropper's part end to end, passing a generated picture through
 * CropImageActivity and returning its result to MainActivity. The cropped file's size then reveals
 * the aspect ratio each button asked for.
 */
package com.evmevia.photolab

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The three permissions MainActivity asks for, in the order its request must list them.
     */
    private val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    @Before
    fun offline() {
        // The promotion feed has its own test; here no request leaves.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /**
     * setup() runs create, start and resume, so the permission check and the picture count are
     * done before any assertion.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The screens started since the last call: permission requests (they name no class) left out.
    private fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /**
     * MainActivity records the permission state in the senddata preferences as YES or NO.
     */
    private fun stored() = app.getSharedPreferences("senddata", 0).getString("PERMISSIONS", null)

    // Runs the cropper that the activity started on a picked 1000x800 picture, hands its result
    // back to the activity and returns the cropped file.
    private fun crop(activity: MainActivity): File {
        // Skips started intents without a component, which are the permission requests, to reach
        // the cropper.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.component != null }
        assertEquals(CropImageActivity::class.java.name, started.intent.component!!.className)
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get()
        // The cropper first asks for a picture with ACTION_GET_CONTENT, and answering it with a
        // file plays the user's pick.
        val ask = shadowOf(cropper).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, ask.action)
        val picked = writePicture(File(app.cacheDir, "picked.jpg"), 1000, 800)
        shadowOf(cropper).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        val result = shadowOf(cropper).resultIntent
        // Returning the cropper's result under the original intent makes MainActivity handle it as
        // after a real crop.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The result carries a file Uri, so its path is the cropped file on disk.
        return File(result.data!!.path!!)
    }

    private fun size(file: File) = BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.height) }

    @Test
    fun startAsksForThePermissionsAndCountsThePictures() {
        savePictures(2)
        val activity = start()

        val request = shadowOf(activity).lastRequestedPermission
        // The request made at start uses code 0, while the button taps ask with 1.
        assertEquals(0, request.requestCode)
        assertEquals(perms.toList(), request.requestedPermissions.toList())
        assertEquals("NO", stored())
        // tvCount shows how many pictures are already saved in the app folder.
        assertEquals("2", activity.findViewById<TextView>(R.id.tvCount).text.toString())
    }

    @Test
    fun startWithThePermissionsStoresYesAndCountsNoFolderAsZero() {
        shadowOf(app).grantPermissions(*perms)
        val activity = start()

        // With everything granted, no request is made.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("YES", stored())
        // A missing folder counts as 0.
        assertEquals("0", activity.findViewById<TextView>(R.id.tvCount).text.toString())
    }

    @Test
    fun buttonsWithoutThePermissionsAskAgainWithRequestCode1() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.lnl_gallery).performClick()

        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        // The tap only asks again; nothing opens until the permissions arrive.
        assertEquals(emptyList<String>(), opened())
    }

    @Test
    fun aRationaleIsShownBeforeAskingWhenAndroidWantsOne() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = start()
        // When Android wants a rationale for any one permission, the dialog comes first and no
        // request is sent yet.
        assertNull(shadowOf(activity).lastRequestedPermission)

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // OK on the dialog sends the full three-permission request.
        assertEquals(perms.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun buttonsCropAtTheirRatiosAndTheCropOpensTheEditor() {
        shadowOf(app).grantPermissions(*perms)
        val activity = start()

        activity.findViewById<android.view.View>(R.id.lnl_camera).performClick()
        val square = crop(activity)
        // The camera button crops square, so the 1000x800 picture gives 800x800.
        assertEquals(listOf(800, 800), size(square))
        // The cropped file goes on compressed beside it, and the editor gets the cropped Uri.
        assertTrue(File(square.parent, square.nameWithoutExtension + "_compressed.jpg").exists())
        val editor = nextScreen()
        assertEquals(Edit_PhotoActivity::class.java.name, editor.component!!.className)
        // The editor gets the Uri itself with realPath false, the branch of Edit_PhotoActivity
        // that reads a parcelable Uri.
        assertEquals(Uri.fromFile(square), editor.getParcelableExtra<Uri>("uri"))
        assertEquals(false, editor.getBooleanExtra("realPath", true))

        activity.findViewById<android.view.View>(R.id.lnl_gallery).performClick()
        val (width, height) = size(crop(activity))
        // The gallery button crops at 720:940, about 0.766, checked within 0.01 because pixel
        // rounding shifts the ratio.
        assertEquals(720.0 / 940, width.toDouble() / height, 0.01)
    }

    @Test
    fun aGrantAfterATapCropsAtOneToTwoAndADenialOpensNothing() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.lnl_camera).performClick()

        // A full denial for request 1 opens nothing.
        activity.onRequestPermissionsResult(1, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(emptyList<String>(), opened())

        shadowOf(app).grantPermissions(*perms)
        activity.onRequestPermissionsResult(1, perms, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // After the grant, the pending camera tap goes ahead and crops at 1:2, so the 1000x800
        // picture gives 400x800: full height with half of it as width.
        assertEquals(listOf(400, 800), size(crop(activity)))
    }

    @Test
    fun aCancelledCropOpensNothing() {
        shadowOf(app).grantPermissions(*perms)
        val activity = start()
        activity.findViewById<android.view.View>(R.id.lnl_gallery).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get()
        // Cancelling the pick makes the cropper finish with RESULT_CANCELED.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).resultCode)
        // Drains the started intents, so the next check sees only what the cancelled result
        // starts.
        opened()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<String>(), opened())
    }

    @Test
    fun folderButtonSaysWhenEmptyElseOpensTheGallery() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val folder = controller.get().findViewById<android.view.View>(R.id.lnl_Folder)
        folder.performClick()
        // With no saved pictures, the folder button only shows a toast.
        assertEquals("Haven't image in folder.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), opened())

        savePictures(1)
        // Pausing and resuming makes MainActivity count again, so the new picture is seen.
        controller.pause().resume()
        folder.performClick()
        assertEquals(listOf(ShowAllImageActivity::class.java.name), opened())
    }

    @Test
    fun aPickedImageGoesToACompressedFile() {
        val activity = start()
        val picked = Intent().setData(Uri.fromFile(writePicture(File(app.cacheDir, "big.jpg"), 2048, 1536)))
        // The first result builds the pickers, the next one goes through them.
        shadowOf(activity).callOnActivityResult(3111, Activity.RESULT_OK, picked)
        shadowOf(activity).callOnActivityResult(3111, Activity.RESULT_OK, picked)

        assertTrue(activity.fileImage.exists())
        // 2048x1536 decoded with a sample size of 2 gives 1024x768, whose longest side equals the
        // 1024 limit, so no further scaling happens.
        assertEquals(listOf(1024, 768), size(activity.fileImage))
    }
}
