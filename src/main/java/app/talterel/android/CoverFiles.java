/*
 * Turns a picked image or a video frame into a stored cover JPEG, keyed by a random UUID. image()
 * buffers the content-resolver stream with a 20 MiB cap, checks dimensions and type, and decodes
 * it downscaled and upright, while duration() and frame() read a local video file. write() then
 * center-crops a bitmap to a named ratio and saves it through a temporary .part file that is
 * renamed into place. file() maps an id to its path under the account's or the app's storage root.
 * WORKER is one shared single-thread executor, so tasks submitted to it run one at a time in
 * submission order.
 */
package app.talterel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CoverFiles {
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * The id must be exactly 36 characters of lowercase hex digits and hyphens, the shape of
     * UUID.toString(), so no '/' or '.' can reach the path. The root is the activity's
     * accountStorage when the context is a ProtectedActivity that has one, otherwise the app
     * storage; the covers directory is not created here.
     */
    static File file(Context c,String id){
        if (id == null || !id.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("Invalid cover id");
        File root = c instanceof ProtectedActivity && ((ProtectedActivity)c).accountStorage != null
            ? ((ProtectedActivity)c).accountStorage.root
            : ((PlumeApp)c.getApplicationContext()).storage().root;
        return new File(new File(root,"covers"), id+".jpg");
    }

    static Bitmap image(Context c,Uri uri) throws IOException { return image(c,uri,1920); }

    /**
     * The stream is buffered fully in memory before decoding, because the bytes are read more than
     * once: for bounds, for pixels and, before API 28, for EXIF.
     */
    static Bitmap image(Context c,Uri uri,int maxEdge) throws IOException {
        byte[] bytes; try (InputStream in=c.getContentResolver().openInputStream(uri); ByteArrayOutputStream out=new ByteArrayOutputStream()){
            if(in==null) throw new IOException(AppLanguage.text(R.string.text_baaf1acc1b,"Картинка недоступна. Выберите её ещё раз."));
            // The limit is checked before each chunk is written, so the buffer never exceeds
            // 20,971,520 bytes; at 20,971,000 bytes a full 8192-byte chunk would reach 20,979,192
            // and is refused.
            byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1){ if(out.size()+r>20*1024*1024) throw new IOException(AppLanguage.text(R.string.text_ae0d583ed1,"Выберите JPG или PNG до 20 МБ.")); out.write(b,0,r); }
            bytes=out.toByteArray();
        }
        // A bounds-only decode reads width, height and MIME type without allocating pixels; an
        // undecodable input leaves outWidth at -1, which the check below rejects.
        BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,o);
        // Only still JPEG or PNG images within the size limits are accepted.
        if(o.outWidth<1||o.outHeight<1||o.outWidth>30000||o.outHeight>30000||(long)o.outWidth*o.outHeight>100_000_000L||(!"image/jpeg".equals(o.outMimeType)&&!"image/png".equals(o.outMimeType))) throw new IOException(AppLanguage.text(R.string.text_a96dd97632,"Нужна обычная картинка JPG или PNG до 100 мегапикселей."));
        Bitmap bitmap;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            ImageDecoder.Source s=ImageDecoder.createSource(ByteBuffer.wrap(bytes));
            // The scale only ever shrinks: 4000x3000 with maxEdge 1920 gives scale 0.48 and a
            // 1920x1440 target, while a 1000x800 image stays 1000x800. The software allocator
            // keeps pixels in ordinary memory, which a software Canvas such as the one in write()
            // needs.
            bitmap=ImageDecoder.decodeBitmap(s,(d,i,src)->{ int w=i.getSize().getWidth(),h=i.getSize().getHeight(); float scale=Math.min(1f,(float)maxEdge/Math.max(w,h)); d.setTargetSize(Math.max(1,Math.round(w*scale)),Math.max(1,Math.round(h*scale))); d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); });
        } else {
            BitmapFactory.Options decode=new BitmapFactory.Options(); decode.inSampleSize=1;
            while(Math.max(o.outWidth,o.outHeight)/decode.inSampleSize>maxEdge) decode.inSampleSize*=2;
            bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,decode);
            // EXIF orientation is read from the same bytes and turned into a rotation or mirror;
            // unknown values leave the matrix at identity and the bitmap untouched. The original
            // is recycled only when createBitmap returned a new object.
            if(bitmap!=null){ int orientation=new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); Matrix matrix=new Matrix(); switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(-90);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;} if(!matrix.isIdentity()){ Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true); if(rotated!=bitmap) bitmap.recycle(); bitmap=rotated; } }
        }
        // BitmapFactory signals a failed decode by returning null.
        if(bitmap==null) throw new IOException(AppLanguage.text(R.string.text_bc62570d09,"Не удалось прочитать картинку. Выберите другую."));
        return bitmap;
    }

    static long duration(File video) throws IOException {
        MediaMetadataRetriever r=new MediaMetadataRetriever();
        // The duration is read in milliseconds; zero or negative values are refused. release() in
        // finally frees the retriever on every path.
        try { r.setDataSource(video.getAbsolutePath()); long ms=Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); if(ms<=0) throw new IOException(AppLanguage.text(R.string.text_4103a9e72f,"Не удалось определить длительность.")); return ms; }
        finally { r.release(); }
    }

    static Bitmap frame(File video,long ms) throws IOException {
        MediaMetadataRetriever r=new MediaMetadataRetriever();
        try { r.setDataSource(video.getAbsolutePath());
        int w=Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)), h=Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // Frames over 16 megapixels are always refused; 4K at 3840x2160 is about 8.3 megapixels
        // and passes.
        if(w<1||h<1||(long)w*h>16_000_000L) throw new IOException(AppLanguage.text(R.string.text_784aae0a48,"Этот ролик слишком велик для выбора кадра. Выберите картинку."));
        // Without scaled frame extraction, large videos are refused.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O_MR1&&(long)w*h>4_000_000L) throw new IOException(AppLanguage.text(R.string.text_752cca44dc,"На этой версии Android выберите картинку для большого видео."));
        // The time is converted to microseconds, and OPTION_CLOSEST asks for the frame nearest
        // that time rather than a nearby sync frame. From API 27 the frame is scaled so its
        // longest edge is at most 1280: 1920x1080 gives a factor of 0.667 and a 1280x720 frame.
        Bitmap b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1 ? r.getScaledFrameAtTime(ms*1000, MediaMetadataRetriever.OPTION_CLOSEST,Math.max(1,Math.round(w*Math.min(1f,1280f/Math.max(w,h)))),Math.max(1,Math.round(h*Math.min(1f,1280f/Math.max(w,h))))) : r.getFrameAtTime(ms*1000, MediaMetadataRetriever.OPTION_CLOSEST);
        if(b==null) throw new IOException(AppLanguage.text(R.string.text_d56173c8df,"Этот кадр недоступен. Сдвиньте ползунок или выберите картинку.")); return b; }
        finally { r.release(); }
    }

    /**
     * Returns a centered rectangle of the target aspect inside w by h; an unrecognized ratio uses
     * the source's own aspect, which keeps the whole image. For 4000x3000 with "square", 1.333
     * exceeds 1, so the width becomes 3000 and the rect is (500,0,3500,3000).
     */
    static Rect crop(int w,int h,String ratio){
        float target; switch(ratio){case "square":target=1;break;case "portrait":target=9f/16;break;case "wide":target=16f/9;break;default:target=(float)w/h;}
        int cw=w,ch=h; float current=(float)w/h;
        if(current>target) cw=Math.max(1,Math.round(h*target)); else ch=Math.max(1,Math.round(w/target));
        return new Rect((w-cw)/2,(h-ch)/2,(w+cw)/2,(h+ch)/2);
    }

    /**
     * The caller keeps ownership of source; only the cropped copy is recycled here. The returned
     * id locates the file again through file().
     */
    static String write(Context c,Bitmap source,String ratio) throws IOException {
        // The .part file sits in the same directory as the final file, so the rename stays within
        // one directory.
        String id=UUID.randomUUID().toString(); File file=file(c,id), tmp=new File(file.getParentFile(),id+".part");
        if(!file.getParentFile().isDirectory()&&!file.getParentFile().mkdirs()) throw new IOException(AppLanguage.text(R.string.text_31977776d1,"Не удалось открыть хранилище обложек."));
        // The destination rect equals the crop size, so the crop is copied without scaling. The
        // black fill shows wherever a PNG has transparent pixels, since JPEG stores no alpha.
        Rect r=crop(source.getWidth(),source.getHeight(),ratio); Bitmap out=Bitmap.createBitmap(r.width(),r.height(),Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(out); canvas.drawColor(Color.BLACK); canvas.drawBitmap(source,r,new Rect(0,0,out.getWidth(),out.getHeight()),new Paint(Paint.FILTER_BITMAP_FLAG));
        try {
            try(FileOutputStream stream=new FileOutputStream(tmp)){
                if(!out.compress(Bitmap.CompressFormat.JPEG,90,stream)) throw new IOException(AppLanguage.text(R.string.text_f584d47658,"Не удалось сохранить обложку."));
                // The data is synced to disk before the rename, so the renamed file is not left
                // empty after a crash.
                stream.getFD().sync();
            }
            if(!tmp.renameTo(file)) throw new IOException(AppLanguage.text(R.string.text_099a7bc812,"Не удалось завершить сохранение обложки."));
        } finally { out.recycle(); if(tmp.exists()) tmp.delete(); }
        return id;
    }
}
