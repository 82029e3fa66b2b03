/*
 * Shrinks and reorients bitmaps to limit memory use. imageZoom measures a bitmap's JPEG size and,
 * above a threshold, hands scaled dimensions to zoomImage, which resamples through a Matrix. The
 * decode methods each work in two passes: a first pass with inJustDecodeBounds reads only the
 * image bounds, an inSampleSize is derived from the requested size, and a second pass decodes at
 * the reduced size. The file variants take the smaller or the larger of the two ratios, and the
 * stream variant buffers its input so both passes can read it. renamedBmpPath picks an unused file
 * name, and rotateBitmapHeight turns landscape bitmaps upright.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片的压缩和裁剪
 */
public class BitmapUtil {
    /**
     * The log tag is the fully qualified class name.
     */
    private static final String Tag = BitmapUtil.class.getName();

    /**
     *  压缩图片大小，被压缩的图片可能依然占有较大的空间
     *
     */
    public Bitmap imageZoom(Bitmap bitMap) {
        // The threshold is in KB. A JPEG of 1,638,400 bytes counts as 1600 KB, four times the
        // limit, so width and height are each divided by 2 and a 1200x800 bitmap becomes 600x400,
        // a quarter of the pixels.
        double maxSize =400.00;
        //将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The KB value below comes from an integer division, so its fraction is dropped before the
        // comparison; 410,623 bytes counts as 400 KB and is not scaled.
        byte[] b = baos.toByteArray();

        //将字节换成KB
        double mid = b.length/1024;
        //判断bitmap占用空间是否大于允许最大空间  如果大于则压缩 小于则不压缩
        if (mid > maxSize) {
            //获取bitmap大小 是允许最大大小的多少倍
            double i = mid / maxSize;
            //开始压缩  此处用到平方根 将宽带和高度压缩掉对应的平方根倍 （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
            bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i),
                    bitMap.getHeight() / Math.sqrt(i));
        }
        // Below the threshold the same Bitmap object is returned unchanged.
        return bitMap;
    }


    /**
     * Scales each axis on its own, so unequal ratios stretch the image; asking for 500x250 from
     * 1000x500 gives 0.5 on both axes. The requested sizes are cast to float, so the fractions
     * left by imageZoom's square-root division are kept in the scale factors.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The whole source rectangle is passed together with the matrix and with filtering on, so
        // the full image is resampled into a new bitmap of about the requested size.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    /**
     * Returns the first path of the form prefix_NewN.suffix, counting N from 1, that does not
     * exist; with /a/x.jpg and /a/x_New1.jpg present it returns /a/x_New2.jpg. If the path itself
     * does not exist the loop never runs and null is returned, and a path with no dot makes
     * lastIndexOf return -1, so substring throws.
     */
    public static String renamedBmpPath(String path){
       Integer p= path.lastIndexOf(".");
       String prefix=path.substring(0, p);
       String suffix=path.substring(p,path.length());
       String newPath = null;
       File file=new File(path);
       int i=0;
       while(file.exists()){
           i++;
           newPath=prefix+"_New"+i+suffix;
           file=new File(newPath);
       }
      return newPath;
    }

    /**
     * 以ImageView的宽和高为标准动态压缩图片,避免OOM
     */
    public static Bitmap decodeBitmapInViewSize(ImageView imgView,String pathName){
        //第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(pathName,options);

        float outHeight=options.outHeight;
        float outWidth=options.outWidth;

        //TODO 此处获取imgView高度和宽度必须imgView为显示状态才可以获取到，避免Viewtree is not valided
        float reqHeight=imgView.getHeight();
        float reqWidth=imgView.getWidth();
        Log.i(Tag,"真实图片高度："+outHeight+"宽度:"+outWidth);
        Log.i(Tag,"View高度："+reqHeight+"宽度:"+reqWidth );

        //计算实际高宽和目标高宽的比率
        int heightRatio=Math.round(outHeight/reqHeight);
        int widthRatio=Math.round(outWidth/reqWidth);

        // Taking the smaller ratio keeps both sides at or above the view size. A 3000x2000 image
        // in a 300x400 view gives a height ratio of 5 and a width ratio of 10, so 5 is used, which
        // the decoder may round down to a power of two.
        int inSampleRatio=heightRatio<widthRatio?heightRatio:widthRatio;
        // An image under half the target size rounds to 0, so the guard falls back to 1, which
        // decodes at full size.
        options.inSampleSize=inSampleRatio>0?inSampleRatio:1;

        //加载实际较小尺寸图片
        options.inJustDecodeBounds=false;
      // If the file cannot be decoded this returns null, and the getWidth call below then throws.
      Bitmap compressBitmap =BitmapFactory.decodeFile(pathName,options);

       int newWidth=compressBitmap.getWidth();
       int newHeight=compressBitmap.getHeight();
       Log.i(Tag,"缩略图高度："+newHeight+"宽度:"+newWidth);
      return compressBitmap;
   }
    /**
     * 动态压缩图片,避免OOM
     */
    public static Bitmap decodeBitmapInReqSize(String pathName,int reqWidth,int reqHeight){

        //第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(pathName,options);
        int outHeight=options.outHeight;
        int outWidth=options.outWidth;
        Log.e(Tag,"真实图片高度："+outHeight+"宽度:"+outWidth);
        Log.e(Tag,"要求的高度："+reqHeight+"宽度:"+reqWidth );
        //计算实际高宽和目标高宽的比率
        int heightRatio=Math.round((float)outHeight/(float)reqHeight);
        int widthRatio=Math.round((float)outWidth/(float)reqWidth);
        int inSampleRatio= heightRatio<widthRatio?heightRatio:widthRatio;
        options.inSampleSize=inSampleRatio>0?inSampleRatio:1;

        //加载实际较小尺寸图片
        options.inJustDecodeBounds=false;
      Bitmap compressBitmap =BitmapFactory.decodeFile(pathName,options);

       int newWidth=compressBitmap.getWidth();
       int newHeight=compressBitmap.getHeight();
       Log.e(Tag,"缩略图高度："+newHeight+"宽度:"+newWidth);
      return compressBitmap;
   }
    /**
     * 不压缩图片高度小于缩略图高度，对图片保持一定尺寸，保证不失真
     */
    public static Bitmap decodeBitmapInHeightReqSize(String pathName,int reqWidth,int reqHeight){

        //第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(pathName,options);
        int outHeight=options.outHeight;
        int outWidth=options.outWidth;
        Log.e(Tag,"原图片高度："+outHeight+"宽度:"+outWidth);
        Log.e(Tag,"要求的高度："+reqHeight+"宽度:"+reqWidth );
        //计算实际高宽和目标高宽的比率
        int heightRatio=Math.round((float)outHeight/(float)reqHeight);
        int widthRatio=Math.round((float)outWidth/(float)reqWidth);
        // Here the larger ratio is taken so both sides fit inside the request. 3000x2000 into
        // 240x240 gives round(8.33)=8 for height and round(12.5)=13 for width, so 13 is requested.
        int inSampleRatio= heightRatio>widthRatio?heightRatio:widthRatio;
        options.inSampleSize=inSampleRatio>0?inSampleRatio:1;

        //加载实际较小尺寸图片
        options.inJustDecodeBounds=false;
        Bitmap compressBitmap =BitmapFactory.decodeFile(pathName,options);

        int newWidth=compressBitmap.getWidth();
        int newHeight=compressBitmap.getHeight();
        Log.e(Tag,"压缩后的缩略图高度："+newHeight+"宽度:"+newWidth);
        return compressBitmap;
    }

    /**
     * 不压缩图片高度小于缩略图高度，对图片保持一定尺寸，保证不失真
     * 抽取流的方式进行压缩
     */
    public static Bitmap decodeStreamBitmapInHeightReqSize(InputStream pathIS,int reqWidth,int reqHeight){

        //第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        // The stream is read once into memory, so both decodes see the whole image.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = pathIS.read(buffer)) != -1) {
                bytesOut.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The stream is read to its end but not closed, so closing it stays with the caller. A
        // read failure is rethrown unchecked.
        byte[] data = bytesOut.toByteArray();
        // Decoding from the same buffer lets the second pass start again at the first byte.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int outHeight=options.outHeight;
        int outWidth=options.outWidth;
        Log.e(Tag,"原图片高度："+outHeight+"宽度:"+outWidth);
        Log.e(Tag,"要求的高度："+reqHeight+"宽度:"+reqWidth );
        //计算实际高宽和目标高宽的比率
        int heightRatio=Math.round((float)outHeight/(float)reqHeight);
        int widthRatio=Math.round((float)outWidth/(float)reqWidth);
        int inSampleRatio= heightRatio>widthRatio?heightRatio:widthRatio;
        options.inSampleSize=inSampleRatio>0?inSampleRatio:1;

        //加载实际较小尺寸图片
        options.inJustDecodeBounds=false;
        Bitmap compressBitmap=BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int newWidth=compressBitmap.getWidth();
        int newHeight=compressBitmap.getHeight();
        Log.e(Tag,"压缩后的缩略图高度："+newHeight+"宽度:"+newWidth);
        return compressBitmap;
    }

    /**
     * 旋转Bitmap ，宽大于高时旋转90度
     * @param bitmap
     * @return
     */
    public static Bitmap rotateBitmapHeight(Bitmap bitmap){
        // The matrix stays identity for portrait or square input, so those keep their orientation.
        Matrix m=new Matrix();
        int width=bitmap.getWidth();
        int height=bitmap.getHeight();

        // A 400x300 bitmap comes back as 300x400; a 300x400 one is left as is.
        if(width>height){
            m.setRotate(90);
        }

        Bitmap bitmap1=Bitmap.createBitmap(bitmap,0,0,width,height,m,true);
        Log.e(Tag, "旋转后 高度："+bitmap1.getHeight()+" 宽度:"+bitmap1.getWidth());
        return bitmap1;
    }

}
