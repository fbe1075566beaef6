/*
 * Keeps at most one pending upload on disk and sends it to the server in resumable chunks. prepare
 * copies a source stream into a private file and writes a JSON record with the owner, target,
 * size, SHA-256 hash and idempotency key. That record's presence is what marks an upload as
 * pending. send checks the copy against the record, resumes from the offset the server reports and
 * clears both files on success, while cancel discards them.
 */
package ru.brimelor.oblako;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class UploadQueue {
    /**
     * cancelled is polled before each buffer is written or sent; update gets a total of -1 while
     * copying because the source length is unknown.
     */
    interface Progress { void update(long uploaded, long total); boolean cancelled(); }
    private final File data, meta;
    /**
     * Both files have fixed names in the app's files directory, so only one upload can be queued
     * at a time.
     */
    UploadQueue(Context context){data=new File(context.getFilesDir(),"pending-upload.bin");meta=new File(context.getFilesDir(),"pending-upload.json");}
    /**
     * Returns null when no record exists; reading stops with an error once the content would pass
     * 32 KiB.
     */
    synchronized JSONObject pending()throws Exception{if(!meta.isFile())return null;try(InputStream in=new FileInputStream(meta);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] a=new byte[2048];int n;while((n=in.read(a))!=-1){if(out.size()+n>32768)throw new IOException("Invalid queue");out.write(a,0,n);}return new JSONObject(out.toString("UTF-8"));}}
    static String digest(File file)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(file)){byte[] a=new byte[65536];int n;while((n=in.read(a))!=-1)d.update(a,0,n);}StringBuilder out=new StringBuilder();for(byte b:d.digest())out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();}
    /**
     * Each buffer needs 64 MiB (67108864 bytes) of free space beyond its own length. Any failure
     * while copying or saving deletes the data file, so a record never points at a partial copy.
     * The data is synced before it is hashed.
     */
    synchronized void prepare(InputStream src,String owner,String folder,String name,String mime,Progress progress)throws Exception{if(pending()!=null)throw new IOException("Есть незавершённая загрузка");long size=0;try{try(InputStream in=src;FileOutputStream out=new FileOutputStream(data)){if(in==null)throw new IOException();byte[] a=new byte[65536];int n;while((n=in.read(a))!=-1){if(progress.cancelled())throw new InterruptedIOException();if(data.getUsableSpace()<n+67108864L)throw new IOException("LOCAL_DISK_FULL");out.write(a,0,n);size+=n;progress.update(size,-1);}out.getFD().sync();}}catch(Exception e){data.delete();throw e;}JSONObject o=Api.object("owner",owner,"folderId",folder,"name",name,"mimeType",mime==null?"application/octet-stream":mime,"size",size,"sha256",digest(data),"baseSha256","","idempotencyKey",UUID.randomUUID().toString());try{save(o);}catch(Exception e){data.delete();throw e;}}
    /**
     * The record is written to a synced sibling .new file and then renamed over the old one, so it
     * is never rewritten in place.
     */
    private void save(JSONObject o)throws Exception{File tmp=new File(meta.getParentFile(),meta.getName()+".new");try(FileOutputStream out=new FileOutputStream(tmp)){out.write(o.toString().getBytes(StandardCharsets.UTF_8));out.getFD().sync();}if(!tmp.renameTo(meta))throw new IOException("QUEUE_SAVE_FAILED");}
    /**
     * Init may report completion at once. Otherwise the session id is saved first so cancel can
     * delete it. Each 1 MiB chunk must move received to exactly offset+n: for example, offset
     * 2097152 plus n 1048576 must give 3145728.
     */
    synchronized void send(Api api,String owner,Progress progress)throws Exception{JSONObject o=pending();if(o==null)throw new IOException("NO_PENDING_UPLOAD");if(!owner.equals(o.getString("owner")))throw new IOException("UPLOAD_ACCOUNT_MISMATCH");if(!data.isFile()||data.length()!=o.getLong("size")||!digest(data).equals(o.getString("sha256")))throw new IOException("LOCAL_INTEGRITY_FAILED");JSONObject s=(JSONObject)api.json("POST","/api/uploads/init",o,true);if(!s.optBoolean("complete")){String id=s.getString("id");o.put("sessionId",id);save(o);s=(JSONObject)api.json("GET","/api/uploads/"+id+"/status",null,true);if(!s.optBoolean("complete")){long offset=s.getLong("received");if(offset<0||offset>data.length())throw new IOException("INVALID_OFFSET");try(RandomAccessFile in=new RandomAccessFile(data,"r")){in.seek(offset);byte[] a=new byte[1048576];int n;while((n=in.read(a))!=-1){if(progress.cancelled())throw new InterruptedIOException();long next=api.chunk(id,offset,Arrays.copyOf(a,n)).getLong("received");if(next!=offset+n)throw new IOException("INVALID_OFFSET");offset=next;progress.update(offset,data.length());}}if(progress.cancelled())throw new InterruptedIOException();api.json("POST","/api/uploads/"+id+"/complete",Api.object(),true);}}clear();}
    /**
     * A 404 or 409 answer to the session delete still clears the local files.
     */
    synchronized void cancel(Api api,String owner)throws Exception{JSONObject o=pending();if(o==null)return;if(!owner.equals(o.getString("owner")))throw new IOException("UPLOAD_ACCOUNT_MISMATCH");String id=o.optString("sessionId");if(!id.isEmpty())try{api.json("DELETE","/api/uploads/"+id,null,true);}catch(Api.Failure e){if(e.status!=404&&e.status!=409)throw e;}clear();}
    /**
     * The record is removed before the data, so a failed data delete no longer leaves an upload
     * reported as pending.
     */
    private void clear()throws IOException{if(meta.exists()&&!meta.delete())throw new IOException("QUEUE_REMOVE_FAILED");if(data.exists()&&!data.delete())throw new IOException("QUEUE_REMOVE_FAILED");}
}
