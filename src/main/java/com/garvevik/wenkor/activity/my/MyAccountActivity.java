/*
 * Shows and edits the signed-in user's profile from Global.info: avatar, sex, nickname and mobile
 * number. Each edit either starts another activity for a result under one of five request codes or
 * opens a choice dialog at the bottom of the screen, and onActivityResult routes the returned data
 * to server calls. Changing the avatar is a chain. onSetIcon prepares a temporary JPEG on external
 * storage, and the camera or gallery result goes to the system crop activity, which writes into
 * that file. The cropped image is then rounded, cached, shown and uploaded in the background, and
 * the file is deleted.
 */
package com.garvevik.wenkor.activity.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.login.RegisterPwd2Activity;
import com.garvevik.wenkor.activity.login.VerifyMobileActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.BarButtonView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends Activity {
    /**
     * onActivityResult tells these request codes apart; TAKE_PHOTO and GET_PHOTO both lead to
     * CROP_PHOTO.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CROP_PHOTO = 2;
    public static final int GET_PHOTO = 3;
    public static final int SET_NICKNAME = 4;
    public static final int SET_MOBILE = 5;

    /**
     * Points at tempImage.jpg on external storage. onSetIcon sets it, and it serves as the camera
     * output, the crop output and the file read back after cropping.
     */
    private Uri imageUri;

    private BarButtonView btnIcon;
    private BarButtonView btnSex;
    private BarButtonView btnNickname;
    private BarButtonView btnMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_myaccount);

        btnIcon = (BarButtonView) findViewById(R.id.icon);
        btnSex = (BarButtonView) findViewById(R.id.sex);
        btnNickname = (BarButtonView) findViewById(R.id.nickname);
        btnMobile = (BarButtonView) findViewById(R.id.mobile);

        // The callback scales to 100x100, rounds, and also installs the result as the row's right
        // drawable before returning it.
        Global.cache.loadBitmaps(btnIcon.getRightImage(), Global.info.img, new Cache.OnImageLoaded() {
            @Override
            public Bitmap process(Bitmap bmp) {
                Bitmap r = ImgUtil.genRoundBitmap(Bitmap.createScaledBitmap(bmp, 100, 100, true));
                Drawable drawable = new BitmapDrawable(getResources(), r);
                btnIcon.setRightDrawable(drawable);
                return r;
            }
        });
        btnNickname.setRightText(Global.info.name);
        // The codes match what onSetSex sends: 1 is male, 2 is female and 0 is unknown. Any other
        // value leaves the text unchanged.
        switch (Global.info.sexual) {
        case 0:
            btnSex.setRightText("未知");
            break;
        case 1:
            btnSex.setRightText("男");
            break;
        case 2:
            btnSex.setRightText("女");
            break;
        }
        // Without a bound mobile number, the row's text is not set.
        if (Global.info.mobile != null) {
            btnMobile.setRightText(Global.info.mobile);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
        Util.activityOutAnim(this);
    }

    public void onSetNickname(View view) {
        Intent intent = new Intent(this, ModifyNicknameActivity.class);
        // The editor is seeded with the row's current text, not Global.info.name, so a name
        // changed earlier on this screen shows up again.
        intent.putExtra("nickname", btnNickname.getRightText());
        startActivityForResult(intent, SET_NICKNAME);
        Util.activityInAnim(this);
    }

    public void onSetMobile(View view) {
        Intent intent = new Intent(this, VerifyMobileActivity.class);
        // The current number, possibly null, is passed as omobile. The SET_MOBILE branch later
        // reads mobile, vcode, omobile and ovcode from the result.
        intent.putExtra("omobile", Global.info.mobile);
        startActivityForResult(intent, SET_MOBILE);
        Util.activityInAnim(this);
    }

    public void onSetSex(View view) {
        Dialog dialog = new AlertDialog.Builder(this).setItems(new String[] { "男", "女", "取消" },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Index 2 is the cancel item. Index 0 or 1 becomes sexual 1 or 2 through i
                        // + 1. The row updates before the server replies; an accepted change is
                        // kept in Global.info.
                        if (i != 2) {
                            btnSex.setRightText(i == 0 ? "男" : "女");
                            Global.cache.querySimple("update_sexual?key=" + Global.key + "&sexual=" + (i + 1),
                                    new Cache.OnRespLoaded<String>() {
                                        @Override
                                        public int process(String obj) {
                                            Global.info.sexual = i + 1;
                                            return 0;
                                        }
                                    });
                        }
                    }
                }).create();
        Window w = dialog.getWindow();
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // The dialog sits at the bottom of the screen, with dimming of the content behind it
        // turned off.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        w.setAttributes(wlp);
        dialog.show();
    }

    public void onSetIcon(View view) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(new String[] { "拍照", "从相册选择", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The temp file is deleted and recreated for every choice, gallery picks
                        // included, because the later crop step also writes its output to
                        // imageUri.
                        File outputImage = new File(Environment.getExternalStorageDirectory(), "tempImage.jpg");
                        try {
                            if (outputImage.exists()) {
                                outputImage.delete();
                            }
                            outputImage.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imageUri = Uri.fromFile(outputImage);
                        if (i == 0) {
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.putExtra("android.intent.extras.CAMERA_FACING",
                                    1/* 0 后置摄像头，1前置摄像头 */);
                            // The camera writes the full image to the file, so its result intent
                            // is not read; onActivityResult uses imageUri instead.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, TAKE_PHOTO);
                        } else if (i == 1) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // A chooser wraps the pick intent, and the selected image's URI comes
                            // back in the result's data.
                            startActivityForResult(Intent.createChooser(intent, "选择照片"), GET_PHOTO);
                        }
                    }
                }).create();
        Window w = dialog.getWindow();
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        w.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Uses the same path as onSetIcon. It is called after cropping, or when no crop activity
     * exists.
     */
    private void deleteImageFile() {
        File outputImage = new File(Environment.getExternalStorageDirectory(), "tempImage.jpg");
        if (outputImage.exists()) {
            outputImage.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step ends the chain here, with no cropping, no upload and no
        // deletion of the temp file.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case TAKE_PHOTO:
        case GET_PHOTO:
            try {
                Intent intent = new Intent("com.android.camera.action.CROP");
                // A photo is cropped from the temp file and a gallery pick from the returned URI;
                // either way the crop is written back to the temp file.
                if (requestCode == TAKE_PHOTO) {
                    intent.setDataAndType(imageUri, "image/*");
                } else {
                    intent.setData(data.getData());
                }
                intent.putExtra("scale", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Asks for a square 100x100 output with a 1:1 crop box and face detection off.
                intent.putExtra("outputX", 100);
                intent.putExtra("outputY", 100);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("noFaceDetection", true);
                startActivityForResult(intent, CROP_PHOTO);
            } catch (ActivityNotFoundException ex) {
                // If no activity handles the crop action, the temp file is removed and the icon
                // stays as it was.
                String errorMessage = "CROP not found";
                Log.e(Util.class.getPackage().toString(), errorMessage);
                deleteImageFile();
            }
            break;
        case CROP_PHOTO:
            try {
                // 保存裁剪之后的图片名称并进行显示
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                final byte[] out = processImage(bitmap);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // Posts the JPEG bytes to update_icon. An IOException is only printed,
                            // and the row and the cache keep the new image.
                            Cache.webpost("update_icon?key=" + Global.key, null, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The bitmap has already been decoded when this runs, so the background upload
                // does not need the file.
                deleteImageFile();
            }
            break;
        case SET_NICKNAME:
            String nickname = data.getStringExtra("nickname");
            // An empty name, or one equal to Global.info.name, sends nothing. Otherwise the name
            // is URL-encoded into update_nickname.
            if (!nickname.isEmpty() && !Global.info.name.equals(nickname)) {
                {
                    try {
                        String url = "update_nickname?key=" + Global.key + "&nickname="
                                + URLEncoder.encode(nickname, "utf-8");
                        MyApplication.instance().load(false, "MyAccountActivity", url, null,
                                new NetHelper.Callback<JSONObject>() {
                                    @Override
                                    public void success(JSONObject result) {
                                        try {
                                            // Status 0 means success; otherwise the server's msg
                                            // field is shown. A reply without these keys gives a
                                            // generic error toast.
                                            if (result.getInt("status") == 0) {
                                                Global.info.name = nickname;
                                                Toast.makeText(MyAccountActivity.this, "修改成功", Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                String msg = result.getString("msg");
                                                Toast.makeText(MyAccountActivity.this, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(MyAccountActivity.this, "服务器返回数据异常", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }

                                    @Override
                                    public void error(int code, String msg) {
                                        Toast.makeText(MyAccountActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } catch (UnsupportedEncodingException e) {
                    }
                    // The row shows the new name as soon as the request is issued, before the
                    // server answers and whatever it answers.
                    btnNickname.setRightText(nickname);
                }
            }
            break;
        case SET_MOBILE:
            // These four extras come back from VerifyMobileActivity.
            final String mobile = data.getStringExtra("mobile");
            String vcode = data.getStringExtra("vcode");
            String omobile = data.getStringExtra("omobile");
            String ovcode = data.getStringExtra("ovcode");
            // the account may have no mobile bound yet
            if (Global.info.mobile != null && Global.info.mobile.equals(mobile)) {
                return;
            }

            // The row updates at once, but Global.info.mobile changes only when the response
            // callback runs.
            btnMobile.setRightText(mobile);
            Global.cache.querySimple(
                    "update_mobile?key=" + Global.key + "&mobile=" + mobile + "&vcode=" + vcode + "&omobile=" + omobile
                            + "&ovcode=" + ovcode, new Cache.OnRespLoaded<String>() {
                        @Override
                        public int process(String obj) {
                            Global.info.mobile = mobile;
                            return 0;
                        }
                    });
            break;
        }
    }

    private byte[] processImage(Bitmap bmp) {
        // Scales to 100x100, rounds, and compresses to JPEG at quality 60 into a buffer that
        // starts at 64 KiB.
        Bitmap newbmp = ImgUtil.genRoundBitmap(Bitmap.createScaledBitmap(bmp, 100, 100, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        newbmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
        // Replaces the cached bitmap stored under the current icon URL, flushes the cache and
        // shows the image in the row. The JPEG bytes are what gets uploaded.
        Global.cache.updateImage(Global.info.img, newbmp);
        Global.cache.flush();

        btnIcon.setRightImage(newbmp);
        return out.toByteArray();
    }

    public void onBind(View view) {
        // Opens without a result, so nothing on this screen changes when it returns.
        Intent intent = new Intent(this, BindActivity.class);
        startActivity(intent);
        Util.activityInAnim(this);
    }

    public void onModifyPwd(View view) {
        Intent intent = new Intent(this, RegisterPwd2Activity.class);
        startActivity(intent);
        Util.activityInAnim(this);
    }
}
