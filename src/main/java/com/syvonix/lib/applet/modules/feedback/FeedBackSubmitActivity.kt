/*
 * Collects a feedback, suggestion or complaint about one applet and sends it through
 * NetDiskManager. startActivity puts the type, subtype and app id in the intent, and onCreate
 * reads them before setupViews shapes the form. Chosen pictures are uploaded one after another,
 * and each success adds an ImageItem before the trailing "add" placeholder in imageItems. On
 * submit the content is checked for the type, an optional log zip is uploaded, and a FeedbackReq
 * is sent. The uploading flag blocks repeat submits until the request fails; success opens the
 * result page and finishes every feedback screen.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiCallbacks
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcChannel
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.feedback.chooser.ChosenFile
import com.syvonix.lib.applet.modules.feedback.chooser.ImageChooseCallback
import com.syvonix.lib.applet.modules.feedback.chooser.ImageChooser
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.utils.AppContextProvider
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.TaskRunner
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.drakeet.multitype.MultiTypeAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 提交反馈页面
 */
internal class FeedBackSubmitActivity : BaseFeedbackActivity(), ApiListener {


    /**
     * Intent extra keys; KEY_APP_ID and KEY_FIN_APP_ID both carry the same app id.
     */
    companion object {
        private const val KEY_TYPE_TITLE = "QUESTION_TYPE"
        private const val KEY_SUB_TYPE_TITLE = "QUESTION_SUB_TYPE_KEY"
        private const val KEY_APP_ID = "FeedBackAppletActivity"
        private const val KEY_FIN_APP_ID = "fin_app_id"

        private const val TAG = "FeedBackSubmitActivity"

        /**
         * subType defaults to empty, so callers passing a type other than "proSuggestion" must
         * supply the name of a FeedbackType constant, because parseIntent resolves it with
         * valueOf.
         */
        fun startActivity(context: Context, type: String, appId: String, subType: String = "") {
            context.startActivity(
                    createIntent(
                            context, FeedBackSubmitActivity::class.java,
                            KEY_TYPE_TITLE to type,
                            KEY_APP_ID to appId,
                            KEY_SUB_TYPE_TITLE to subType,
                            KEY_FIN_APP_ID to appId))
        }

        /**
         * Keeps only the last segment of a relative path that has a slash, e.g. "a/b/c.png" gives
         * "c.png", while null, "", "/a/b" (leading slash) and "c.png" (no slash) all give "".
         */
        fun parseRoute(path: String?): String {
            path.run {
                when {
                    this == null || this.isEmpty() -> return ""
                    this.startsWith("/") -> return ""
                    !this.contains("/") -> return ""
                    else -> return substringAfterLast("/")
                }
            }
        }

    }

    /**
     * Upper bound on attached pictures; it also caps the chooser request and the list size.
     */
    private val maxImages = 4
    private lateinit var navigationBar: NavigationBar
    private lateinit var rvQuestionImgs: RecyclerView
    private lateinit var tvTypeTitle: TextView
    private lateinit var llAppInfo: View
    private lateinit var llAllowPlatform: View
    private lateinit var ivAppIcon: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var tvSubtypeTitle: TextView
    private lateinit var etContent: EditText
    private lateinit var tvContentCount: TextView
    private lateinit var tvImgCount: TextView
    private lateinit var etContact: EditText
    private lateinit var tvContactCount: TextView
    private lateinit var cbAllow: CheckBox
    private lateinit var tvCombineHint: TextView
    private lateinit var tvComDesc: TextView
    private lateinit var btnSubmit: TextView
    private lateinit var tvImgTitle: TextView
    private lateinit var cbLog: CheckBox

    private val adapter = MultiTypeAdapter()
    /**
     * Single "add picture" cell; while fewer than maxImages pictures are attached it stays as the
     * last element of imageItems.
     */
    private val placeholderItem = ImageItem()
    /**
     * Backing list of the grid adapter, holding uploaded pictures in order and then the
     * placeholder, so it never grows beyond maxImages entries.
     */
    private val imageItems = mutableListOf<ImageItem>(placeholderItem)

    private lateinit var type: String
    private lateinit var appId: String
    private var subType: String = ""
    /**
     * Stays null for "proSuggestion", which is why its uses go through let.
     */
    private var feedbackType: FeedbackType? = null

    private var imageChooser: ImageChooser? = null
    /**
     * Receives the chooser result: warns about the count limit or about oversize files, drops
     * oversize files, and starts the sequential upload of the rest under a sticky dialog.
     */
    private var chooseCallback: ICallback = object : ImageChooseCallback(this, maxImages) {
        override fun onChosen(files: List<ChosenFile>, limitExceeded: Boolean) {
            if (limitExceeded) {
                showToast(getString(R.string.fin_applet_fdbk_report_img_choose_limit))
            }
            // The size warning is shown only when the count warning was not, so at most one toast
            // appears per pick.
            if (!limitExceeded && files.any { it.isOversize }) {
                showToast(getString(R.string.fin_applet_fdbk_report_four_most_one_10mb))
            }
            files.filter { !it.isOversize }
                .map { it.file }
                .run {
                    if (isEmpty()) {
                        // Returns from onChosen, so no dialog is shown when every file was too
                        // large.
                        return
                    }
                    showStickyWaitingDialog(getString(R.string.fin_applet_fdbk_report_img_uploading))
                    uploadImages(this, 0)
                }
        }

        override fun onResult(result: JSONObject) {

        }
    }

    private var stickyWaitingDialog: Dialog? = null
    /**
     * Set on submit and cleared only when the feedback request fails, so a second tap cannot send
     * a duplicate while a request is in flight.
     */
    private var uploading = false
    /**
     * Lazy because getAppConfig needs appId, which is only set once parseIntent has run in
     * onCreate.
     */
    private val storeDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(this, getAppConfig())
    }

    override fun invokeAidlServerApi(apiName: String, api: (IpcChannel) -> Any?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the picker or camera result on to the chooser, which reports back through
        // chooseCallback.
        imageChooser?.onActivityResult(requestCode, resultCode, data, chooseCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        initStatusBar()

        // Order matters: setupViews reads type, feedbackType and appId from parseIntent and the
        // views bound by initView.
        parseIntent()

        initView()

        setupViews()
    }


    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        rvQuestionImgs = findViewById(R.id.rv_question_imgs)
        tvTypeTitle = findViewById(R.id.tv_type_title)
        llAppInfo = findViewById(R.id.ll_app_info)
        llAllowPlatform = findViewById(R.id.ll_allow_platform)
        ivAppIcon = findViewById(R.id.iv_app_icon)
        tvAppName = findViewById(R.id.tv_app_name)
        tvSubtypeTitle = findViewById(R.id.tv_subtype_title)
        etContent = findViewById(R.id.et_content)
        tvContentCount = findViewById(R.id.tv_content_count)
        tvImgCount = findViewById(R.id.tv_img_count)
        etContact = findViewById(R.id.et_contact)
        tvContactCount = findViewById(R.id.tv_contact_count)
        cbAllow = findViewById(R.id.cb_allow)
        tvCombineHint = findViewById(R.id.tv_combine_hint)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvImgTitle = findViewById(R.id.tv_img_title)
        tvComDesc = findViewById(R.id.tv_com_desc)
        cbLog = findViewById(R.id.cb_log)
    }

    private fun setupViews() {
        // The log option is shown only when logging is on and this app has log files.
        cbLog.visibility = if (hasLogFiles()) View.VISIBLE else View.GONE
        var title = R.string.fin_applet_fdbk_abnormal_function

        etContent.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Live counter against a 240 character display limit, e.g. 12 typed characters
                    // show "12/240".
                    tvContentCount.text = "${s?.length ?: 0}/240"
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

        etContact.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only characters in 0x00 to 0xff are kept: the first one outside that range is
                // cut out, and since setText fires this watcher again, any later ones are removed
                // on the following passes.
                if (!s.isNullOrEmpty()) {
                    // Contact info only accepts single-byte characters: drop the first other one
                    val matcher = "[^\\x00-\\xff]".toRegex().find(s)
                    if (matcher != null) {
                        val startIndex = matcher.range.first
                        etContact.setText(
                            s.toString().run {
                                substring(0, startIndex) + substring(startIndex + 1, this.length)
                            }
                        )
                        // Puts the cursor where the removed character was, e.g. removing index 3
                        // from "abcXd" leaves "abcd" with the cursor before "d".
                        etContact.setSelection(startIndex)
                        showToast(getString(R.string.fin_applet_fdbk_report_contact_rule_limit))
                    }
                }

                tvContactCount.text = etContact.text.length.toString() + "/30"
            }

        })

        tvCombineHint.setOnClickListener {
            // Disabled for 500 ms so a fast double tap opens the hint page only once.
            tvCombineHint.isClickable = false
            FeedBackCombineHintActivity.start(this, appId)
            tvCombineHint.postDelayed({
                tvCombineHint.isClickable = true
            }, 500)
        }

        // Checks differ by type: suggestions and function problems need at least 10 characters,
        // any other type needs non-empty text and at least one uploaded picture.
        btnSubmit.setOnClickListener {
            btnSubmit.isClickable = false
            var canSubmit = true
            when (type) {
                "proSuggestion" -> {
                    if (etContent.text.toString().length < 10) {
                        showToast(
                            getString(
                                R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words
                            )
                        )
                        canSubmit = false
                    }
                }
                "dysfunction" -> {
                    if (etContent.text.toString().length < 10) {
                        showToast(
                            getString(R.string.fin_applet_fdbk_report_description_not_less_than_10_words)
                        )
                        canSubmit = false
                    }
                }
                else -> {
                    if (etContent.text.toString().isEmpty()) {
                        showToast(getString(R.string.fin_applet_fdbk_report_content_hint))
                        canSubmit = false
                    } else if (countSelectedImages() < 1) {
                        showToast(getString(R.string.fin_applet_fdbk_report_need_evidence_img))
                        canSubmit = false
                    }
                }
            }
            if (canSubmit && !uploading) {
                uploading = true
                // The log upload always ends in onSuccess, with an empty route when zipping or
                // uploading fails, so the feedback is still sent without a log.
                if (isLogChecked()) {
                    uploadLogFile(object : FinSimpleCallback<String>() {
                        override fun onSuccess(result: String) {
                            super.onSuccess(result)
                            submitFeedback(result)
                        }
                    })
                } else {
                    submitFeedback()
                }
            }

            // Re-enables the button after 500 ms whether or not the checks passed.
            btnSubmit.postDelayed({
                btnSubmit.isClickable = true
            }, 500)
        }
        // Complaints show the app card and consent row, keeping submit disabled until the consent
        // box is ticked; the other two types hide them and enable submit right away.
        when (type) {
            "complaint" -> {
                llAppInfo.visibility = View.VISIBLE
                tvComDesc.visibility = View.VISIBLE
                llAllowPlatform.visibility = View.VISIBLE
                btnSubmit.isEnabled = false
                cbAllow.setOnCheckedChangeListener { _, isChecked ->
                    btnSubmit.isEnabled = isChecked
                }
                // The navigation title starts as the function problem label and is replaced only
                // for complaints and suggestions.
                title = R.string.fin_applet_fdbk_complaint_and_report
                tvTypeTitle.text = getString(R.string.fin_applet_fdbk_report_obj_title)
                feedbackType?.let {
                    tvSubtypeTitle.text = getString(it.labelRes())
                }
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_must)
                getAppContext().apply {
                    this@FeedBackSubmitActivity.loadImage(ivAppIcon, finAppInfo.appAvatar)
                    tvAppName.text = finAppInfo.appTitle
                }
            }
            "proSuggestion" -> {
                llAppInfo.visibility = View.GONE
                tvComDesc.visibility = View.GONE
                llAllowPlatform.visibility = View.GONE
                btnSubmit.isEnabled = true
                title = R.string.fin_applet_fdbk_product_suggestions
                tvTypeTitle.text = ""
                // Collapses the type heading for suggestions, whose only heading is the subtype
                // line showing the suggestion title.
                tvTypeTitle.height = 0
                tvSubtypeTitle.text = getString(title)
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
            "dysfunction" -> {
                llAppInfo.visibility = View.GONE
                tvComDesc.visibility = View.GONE
                llAllowPlatform.visibility = View.GONE
                btnSubmit.isEnabled = true
                tvTypeTitle.text = getString(title)
                feedbackType?.let {
                    tvSubtypeTitle.text = getString(it.labelRes())
                }
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
        }
        navigationBar.setTitle(getString(title))

        rvQuestionImgs.layoutManager = GridLayoutManager(this, 3)
        // One view type serves both cells: tapping the placeholder opens the chooser and tapping a
        // picture previews it, while delete works only on uploaded pictures.
        adapter.register(ImageItem::class.java,
            ImageItemAdapter(this,
                onItemClick = {
                    if (!it.isAdded) {
                        openImageChooser()
                    } else {
                        previewImage(it)
                    }
                },
                onDeleteBtnClick = {
                    if (it.isAdded) {
                        imageItems.remove(it)
                        // Puts the placeholder back when a full list of four pictures drops to
                        // three, e.g. [A,B,C,D] minus B becomes [A,C,D,placeholder].
                        if (imageItems.size == maxImages - 1 && !imageItems.contains(placeholderItem)) {
                            imageItems.add(placeholderItem)
                        }
                        adapter.notifyDataSetChanged()
                        updateImageCount()
                    }
                })
        )
        adapter.items = imageItems
        rvQuestionImgs.adapter = adapter

    }

    private fun parseIntent() {
        type = intent.getStringExtra(KEY_TYPE_TITLE) ?: ""
        appId = intent.getStringExtra(KEY_APP_ID) ?: ""
        subType = intent.getStringExtra(KEY_SUB_TYPE_TITLE) ?: ""
        if (type != "proSuggestion") {
            // Enum valueOf throws IllegalArgumentException when subType does not name a constant,
            // including the empty default.
            feedbackType = FeedbackType.valueOf(subType)
        }
        // Created here so the chooser exists before any cell can be tapped.
        imageChooser = ImageChooser(this, this)
    }

    /**
     * Counts only uploaded pictures, leaving out the placeholder.
     */
    private fun countSelectedImages(): Int {
        var count = 0
        imageItems.forEach {
            if (it.isAdded) {
                count++
            }
        }
        return count
    }

    /**
     * hasLogFiles is checked again here, so a hidden checkbox never enables the log upload.
     */
    private fun isLogChecked() = hasLogFiles() && cbLog.isChecked

    private fun updateImageCount() {
        tvImgCount.text = "${countSelectedImages()}/$maxImages"
    }

    private fun hasLogFiles(): Boolean {
        if (!FLog.isEnableLog) {
            return false
        }
        // Null and empty results both count as no logs.
        val logFiles = FLog.getLogFiles(appId)
        return logFiles != null && logFiles.isNotEmpty()
    }

    private fun isStickyWaitingDialogShowing(): Boolean {
        return stickyWaitingDialog?.isShowing == true
    }

    /**
     * If a dialog is already up, only its text changes, so repeated calls never stack dialogs.
     */
    private fun showStickyWaitingDialog(message: String) {
        if (isStickyWaitingDialogShowing()) {
            stickyWaitingDialog?.apply {
                findViewById<TextView>(R.id.messageTv).text = message
            }
            return
        }

        val layout = LayoutInflater.from(this)
            .inflate(R.layout.fin_applet_dialog_sticky, window.decorView as ViewGroup, false)

        // Every tint of the progress bar is set to white to match the transparent dialog
        // background.
        layout.findViewById<ProgressBar>(R.id.progressBar).run {
            progressTintList =
                ColorStateList.valueOf(layout.resources.getColor(android.R.color.white))
            progressBackgroundTintList =
                ColorStateList.valueOf(context.resources.getColor(android.R.color.white))
            secondaryProgressTintList =
                ColorStateList.valueOf(context.resources.getColor(android.R.color.white))
            indeterminateTintList =
                ColorStateList.valueOf(context.resources.getColor(android.R.color.white))
        }
        layout.findViewById<TextView>(R.id.messageTv).text = message
        stickyWaitingDialog = Dialog(this).apply {
            setContentView(layout)
            // Not cancelable, so the user cannot leave the dialog while an upload is running; it
            // closes only through dismissStickyWaitingDialog.
            setCancelable(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        stickyWaitingDialog?.show()
    }

    private fun dismissStickyWaitingDialog() {
        // Clearing the reference makes the next show build a new dialog rather than reuse a
        // dismissed one.
        stickyWaitingDialog?.dismiss()
        stickyWaitingDialog = null
    }


    private fun openImageChooser() {
        val param = JSONObject().apply {
            put("sourceType", JSONArray().apply {
                put("album")
                put("camera")
            })
            // Asks only for the free slots, e.g. with one picture uploaded the chooser may return
            // at most 3.
            put("count", maxImages - countSelectedImages())
        }
        imageChooser?.invokeApi("chooseImage", param, ApiCallbacks.ActivityCallback(this, chooseCallback))
    }

    private fun previewImage(startItem: ImageItem) {
        // Only uploaded pictures are passed to the viewer; the placeholder is always last, so the
        // tapped item's index in imageItems is also its index here.
        val images = imageItems.filter { it.isAdded }
            .map { MediaViewerData(1, it.path, true) }
            .run { ArrayList(this) }
        val index = imageItems.indexOf(startItem)
        MediaViewerActivity.start(
            this,
            images,
            index,
            null,
            storeDirProvider.getDirForWrite().absolutePath
        )
    }

    /**
     * Zips the current app logs on a background task and uploads the zip, reporting the route of
     * the uploaded file or "" on any failure.
     */
    private fun uploadLogFile(callback: FinCallback<String>) {
        TaskRunner.create {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = dateFormat.format(Date())
            // One zip name per day under app-specific external storage; an existing file of that
            // name is deleted and recreated so old content never goes along.
            val zipFile = File(getExternalFilesDir(null), "log-$date.zip")
            if (!zipFile.exists()) {
                zipFile.createNewFile()
            } else {
                zipFile.delete()
                zipFile.createNewFile()
            }
            // The task result is null when zipping fails, which the go block turns into an empty
            // route.
            if (FLog.zipCurrentAppLogFile(appId, zipFile)) {
                zipFile
            } else {
                null
            }
        }.go { file ->
            if (file == null) {
                callback.onSuccess("")
            } else {
                NetDiskManager.getInstance().uploadFile(
                        getAppContext().finAppInfo.finStoreConfig, file, { info ->
                    file.delete()
                    runOnUiThread { callback.onSuccess(parseRoute(info.path)) }
                }, {
                    file.delete()
                    runOnUiThread { callback.onSuccess("") }
                })
            }
        }.fail { callback.onSuccess("") }
           .bindDestroy(this)
           .apply()
    }

    /**
     * Uploads files[index] and, on success, moves on to index + 1, so files go up one at a time in
     * order; a failure stops the chain and leaves later files out.
     */
    private fun uploadImages(
        files: List<File>,
        index: Int,
        callback: FinCallback<String>? = null
    ) {
        // Empty lists and out of range indexes are ignored without closing the dialog.
        if (files.isNotEmpty() && index < files.size) {
            val file = files[index]
            NetDiskManager.getInstance().uploadFile(
                getAppContext().finAppInfo.finStoreConfig, file, {
                    runOnUiThread {
                        // The dialog closes and the optional callback fires when the last file
                        // succeeds, before its item is added below.
                        if (index == files.size - 1) {
                            dismissStickyWaitingDialog()
                            callback?.onSuccess("OK")
                        }
                        // Inserting at size - 1 keeps the placeholder last, e.g. [placeholder]
                        // becomes [A, placeholder]; at size 4, [A,B,C,placeholder] loses the
                        // placeholder and becomes [A,B,C,D].
                        val insertPosition = imageItems.size
                        if (insertPosition == maxImages) {
                            imageItems.removeAt(insertPosition - 1)
                        }
                        imageItems.add(
                            insertPosition - 1,
                            ImageItem(file.absolutePath, parseRoute(it.path), true)
                        )
                        adapter.notifyDataSetChanged()
                        updateImageCount()
                        if (files.size > index + 1) {
                            uploadImages(files, index + 1, callback)
                        }
                    }
                },
                {
                    runOnUiThread {
                        dismissStickyWaitingDialog()
                        // Reports the index of the failed file to the callback.
                        callback?.onError(index, "")
                        FLog.e(TAG, "upload file failed, msg: $it")
                        showToast(getString(R.string.fin_applet_fdbk_report_upload_img_fail))
                    }
                })

        }
    }

    /**
     * Uses a custom toast view, shown centered by default.
     */
    private fun showToast(text: String, gravity: Int = Gravity.CENTER) {
        Toast(this).apply {
            val layout = LayoutInflater.from(this@FeedBackSubmitActivity)
                .inflate(R.layout.fin_applet_feedback_toast_view, null)
            layout.findViewById<TextView>(R.id.toast_text).text = text
            view = layout
            setGravity(gravity, 0, 0)
            duration = Toast.LENGTH_LONG
            show()
        }
    }


    /**
     * Builds the request from the form, the app info and the device data; contactLogPath is the
     * route from uploadLogFile or "".
     */
    private fun submitFeedback(contactLogPath: String = "") {
        val feedback = FeedbackReq(
            type,
            feedbackType?.key ?: "",
            etContent.text.toString(), imageItems.filter { it.isAdded && it.text.isNotEmpty() }
                .joinToString(",") { it.text },
            appId,
            getAppContext().finAppInfo.appTitle,
            AppContextProvider.getAppName(this) ?: "",
            getAppContext().finAppInfo.appVersion,
            "2.43.5",
            getAndroidSystemVersion(),
            Build.BRAND,
            Build.MODEL,
            etContact.text.toString(),
            contactLogPath
        )

        NetDiskManager.getInstance().submitFeedback(getAppContext().finAppInfo.finStoreConfig,
                feedback,
                {
                    runOnUiThread {
                        FeedBackSubmitSuccessActivity.start(this, type, appId)
                        // Closes every open feedback screen after the success page has been
                        // started.
                        BaseFeedbackActivity.finishAll()
                    }
                },
                {
                    runOnUiThread {
                        showToast(getString(R.string.fin_applet_service_exception_message))
                        // Failure resets the flag so the user can submit again.
                        uploading = false
                    }
                })
    }

    override fun getAppConfig(): AppConfig {
        // Uses only the context of this appId and throws NullPointerException when none exists,
        // unlike getAppContext.
        return FinAppEnv.getAppContext(appId)?.getAppConfig()!!
    }

    override fun getAppContext(): FinAppContext {
        // Falls back to the default app context when none is registered for appId.
        return FinAppEnv.getAppContext(appId) ?: FinAppEnv.getAppContext()!!
    }

}
