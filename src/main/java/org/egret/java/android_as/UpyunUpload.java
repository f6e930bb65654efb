/*
 * Lets the JS side take or pick an avatar photo, turns it into a cropped PNG, stores it under an
 * avatar folder and uploads it with UploadEngine. initSDK keeps the activity in static state,
 * registers uploadUserAvatar and creates the folder. openChooseMenu then fixes the file name and
 * caller index, which every later step reads from the same static fields. The camera and album
 * choices start activities with request codes 103, 101 or 102, and the onActivityResult method
 * numbered for each code writes the file and calls uploadToUpyun, which reports back to JS.
 */
package org.egret.java.android_as;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.upyun.library.common.UploadEngine;
import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;
import com.upyun.library.utils.UpYunUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpyunUpload {
    //3.填写操作员信息
    private static String OPERATER = "YOUR_UPYUN_OPERATOR";
    //4.填写空间名
    private static String BUCKET = "YOUR_UPYUN_BUCKET";
    //5.操作员密码
    private static String PASSWORD = "YOUR_UPYUN_PASSWORD";
    //6.过期时间（秒）
    private static long EXPIRATION = 600000;


    /**
     * These fields carry one upload across the dialog, the activity results and the upload
     * callback. A new openChooseMenu call replaces mImageName and mIndex, so any later report
     * carries the newer index.
     */
    private static String mWritePath = null;
    private static String mImageName = null;
    private static android_as mContext = null;
    private static Number mIndex = null; //记录点击图片的位置


    public static void initSDK(android_as context){
        mContext = context;

        // initAvatarFold below uses the context directly, so initSDK needs a non-null activity.
        util.addJsApi("uploadUserAvatar", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) {
                openChooseMenu(args);
            }
        });
        initAvatarFold();
    }

    //8.上传图片结果
    public static void uploadUserAavatarResult(String saveKey, int errCode){

        JSONObject jsObj= new JSONObject();
        try {
            jsObj.put("err_code",errCode);
            jsObj.put("save_key",saveKey);
            jsObj.put("index",mIndex);
            util.callJS("uploadUserAvatarCB", jsObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //1.打开菜单选择
    public static void openChooseMenu(JSONObject args){
        // Does nothing before initSDK has run. A missing user_id or index throws before either
        // field changes, so the stored name and index stay as they were and no dialog is shown.
        if(null!=mContext){
            try {
                String userId = args.getJSONObject("data").getString("user_id");
                mIndex = args.getJSONObject("data").getInt("index");
                mImageName=getMd5Id(userId);

                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.upload_title)
                        .setItems(new String[]{mContext.getResources().getString(R.string.camera), mContext.getResources().getString(R.string.album)}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The "which" argument contains the position of the selected item.
                                switch (which) {
                                    case 0:
                                        openCamera();
                                        break;
                                    case 1:
                                        openImageFold();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .create();
                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //2.打开拍照
    private static void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The intent carries no output Uri, so the photo comes back as a bitmap in the data extra
        // that onActivityResult103 reads.
        mContext.startActivityForResult(intent, 103);
    }

    //3.打开相册
    private static void openImageFold(){
        // On KitKat and later the picked document goes to code 101, which copies it and crops it
        // in a second step. Older versions ask the picker itself to crop to 1:1 at 360 by 360 and
        // return the bitmap, so their result goes straight to code 102.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            mContext.startActivityForResult(intent, 101);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 360);
            intent.putExtra("outputY", 360);
            intent.putExtra("return-data", true);
            mContext.startActivityForResult(intent, 102);
        }
    }


    //4. 写入文件名
    public static String getMd5Id(String userId){
        // Hashes the current time in milliseconds followed by userId, so repeated calls give
        // different names. Each digest byte becomes two lowercase hex digits, with a leading zero
        // below 0x10 (0x0A gives 0a), so the name is 32 hex characters plus .png. Returns null if
        // MD5 is unavailable.
        String fileName=null;
        try {

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update((System.currentTimeMillis()+userId).getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {//字节数组转换为 十六进制 数
                if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
            fileName = sb.toString() + ".png";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    //5.初始化写图片所用的文件夹
    public static void initAvatarFold(){

        // mkdir creates only the last directory, so this relies on the activity's write path
        // already existing. The stored path ends with a separator so file names can be appended
        // directly.
        String path = mContext.getWritePath()+ File.separator+"avatar"+File.separator;
        mWritePath = path;
        File fold = new File(path);
        if(!fold.exists()){
            fold.mkdir();
        }

    }

    //6.裁剪图片
    public static void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1, 360 by 360 PNG returned as data, under request code 102,
        // the same code as the pre-KitKat album path.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");

        // aspectX,aspectY是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY是剪裁图片的宽高
        intent.putExtra("outputX", 360);
        intent.putExtra("outputY", 360);

        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        mContext.startActivityForResult(intent, 102);
    }

    // 7.通过File获取Uri
    public static Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks for a MediaStore row whose DATA column equals the absolute path and builds the
        // content Uri from its _ID. If there is none but the file exists, it inserts a row and
        // returns that Uri. Otherwise it returns null, and the caller then skips the crop.
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return mContext.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }




    //8.在页面中对其他回调的处理
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void onActivityResult101(int requestCode, int resultCode, Intent data){
        Uri file_uri = data.getData();

        int takeFlags = data.getFlags();
        // Keeps only the read and write grant bits of the returned flags, the only ones
        // takePersistableUriPermission accepts.
        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        mContext.getContentResolver().takePersistableUriPermission(file_uri, takeFlags);

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), file_uri);

            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            // Only the width decides. A picture wider than 360 shrinks to 60% on both sides, so
            // 1000 by 800 becomes 600 by 480 and can stay above 360.
            float scale =width>360?0.6f:1f;
            Bitmap photo = Bitmap.createScaledBitmap(bitmap,(int)(width * scale),(int)(height * scale),false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
            final byte[] imgData = baos.toByteArray();
            // A copy goes to the avatar folder first. A second copy goes to the external storage
            // root once write permission is granted, because the crop step needs a MediaStore Uri
            // for that public file. Without permission nothing further happens and no upload
            // starts.
            util.writeFile(mWritePath,mImageName,imgData);

            mContext.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new RequestPermissionListener() {
                @Override
                public void onComplete(boolean isSuccess) {
                    if(isSuccess){
                        String writePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
                        util.writeFile(writePath,mImageName,imgData);
                        File file = new File(writePath+mImageName);
                        Uri uri = getImageContentUri(file);
                        if (uri != null) {
                            startPhotoZoom(uri);
                        }
                    }
                }
            });

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public static void onActivityResult102(int requestCode, int resultCode, Intent data){
        // Takes the bitmap the crop step returned, overwrites the avatar-folder file with it and
        // uploads it, then deletes any external copy left by the 101 path.
        Bitmap photo = (Bitmap)data.getExtras().get("data");
        ByteArrayOutputStream baos=new  ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imgData =baos.toByteArray();
        util.writeFile(mWritePath,mImageName,imgData);
        uploadToUpyun();

        File file = new File(Environment.getExternalStorageDirectory()+"/"+mImageName);
        if (file.exists())
        {
            file.delete();
        }
    }
    public static void onActivityResult103(int requestCode, int resultCode, Intent data){
        Bitmap photo = (Bitmap)data.getExtras().get("data");
        int width = photo.getWidth();
        int height = photo.getHeight();
        // Cuts out a centered area of at most 360 on each side and then squares it to the smaller
        // side. For 640 by 480 the offsets are 140 and 60 and the crop is 360 square. For 300 by
        // 200 both offsets are 0 and the crop is the top-left 200 square.
        int decress_w = width>360?width-360:0;
        int decress_h = height>360?height-360:0;
        int create_w = width>360?360:width;
        int create_h = height>360?360:height;

        create_w = create_w>create_h?create_h:create_w;


        Bitmap compress = Bitmap.createBitmap(photo,decress_w/2,decress_h/2,create_w,create_w);


        ByteArrayOutputStream baos=new  ByteArrayOutputStream();
        compress.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imgData =baos.toByteArray();
        util.writeFile(mWritePath,mImageName,imgData);
        uploadToUpyun();




    }


    //9.上传图片到又拍云
    public static void uploadToUpyun(){

        // The err_code 1 notice goes out before the upload starts.
        uploadUserAavatarResult(null,1);//1 正在上传

        final File temp = new File(mWritePath+mImageName);
        // The remote key is the avatar folder plus the generated name, built with File.separator;
        // the same string comes back to JS as save_key on completion.
        final String SAVE_KEY = File.separator+"avatar"+File.separator+mImageName;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("bucket", BUCKET);
        paramsMap.put("save-key", SAVE_KEY);
        paramsMap.put("expiration", System.currentTimeMillis() / 1000 + EXPIRATION);

        UpProgressListener progressListener = new UpProgressListener() {
            @Override
            public void onRequestProgress(long bytesWrite, long contentLength) {

            }
        };

        UpCompleteListener completeListener = new UpCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, String result) {
                uploadUserAavatarResult(SAVE_KEY,isSuccess?0:-2);//0,上传成功  -2,上传失败

            }
        };

        // The password is passed as its MD5 through UpYunUtils.md5. The progress listener is
        // empty, so JS sees only the start and completion notices.
        UploadEngine.getInstance().formUpload(temp, paramsMap,OPERATER, UpYunUtils.md5(PASSWORD),completeListener,progressListener);
    }



}
