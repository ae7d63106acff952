/*
 * Maps logical paths onto two stores: paths starting with "bundle/" are read from the app assets,
 * and paths starting with "save/" are files under RooneyJActivity's root directory, which getFile
 * and getAbsolutePath join on. Besides existence checks, deletion, renaming and directory
 * creation, it has big-endian stream readers that unpack uses to split a pack file into named byte
 * arrays, handed one at a time to an UnpackCallback. Two marker files in the app's private storage
 * record flags by their existence alone.
 */
package com.test;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ファイルの汎用操作クラスです
 * 
 * save: ルートディレクトリ以下へ
 * bundle: アセットへ
 */
public class FileUtils {
    /**
     * Opens the asset only to test that it can be opened, and closes it in finally. Any
     * IOException from open counts as missing and returns false. A path without the "bundle/"
     * prefix is a caller error and throws, as in exists.
     */
    private static boolean existsAssetFile(final String path) {
        InputStream in = null;
        try {
            if (!path.startsWith("bundle/")) {
                Debug.err("existsAssetFile: 不正なパスです:[%s]", path);
                throw new RuntimeException();
            }
            in = RooneyJActivity.getAppContext().getResources().getAssets()
                    .open(path);
            Debug.detail("ファイルあります:" + path);
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
            Debug.err("ファイルありません:" + path);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    // 閉じるとき何か起こっても放置
                }
            }
        }
        return false;
    }
    
    /**
     * Writes the bytes of "true" to the private file cpi.bin, replacing any earlier content. Any
     * exception is swallowed, so the caller gets no sign of failure; isCpiFile only tests that the
     * file opens, not what it holds.
     */
    public static void cpiFileSave(Context mContext){
    	try {
			OutputStream out = mContext.openFileOutput("cpi.bin", Context.MODE_PRIVATE);
			String str = "true";
			out.write(str.getBytes());
			out.close();
		} catch (Exception e) {
		}
    }
    
    public static void debugSaveLog(String message){
    	// The file is opened without append, so each call leaves only the latest timestamp line
    	// and message in it.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z"); 
    	File file = getFile("save/rjlog.txt");
    	OutputStream out = null;
    	try{
    	 out = new BufferedOutputStream(new FileOutputStream(file));
    	out.write(dateFormat.format(new Date()).getBytes());
    	out.write("\n".getBytes());
    	out.write(message.getBytes());
    	}catch(IOException e){
    		Debug.err("ファイルが開けません:[%s]",file.getAbsolutePath());
    		e.printStackTrace();
    	}catch(Exception e){
    		Debug.err("Exception [%s]", file.getAbsolutePath());
    		e.printStackTrace();
    	}finally{
    		if(out != null){
    			try{
    				out.close();
    			}catch(IOException e){
    				e.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Reads the stream to its end in 10240-byte chunks and returns all the bytes. An empty stream
     * gives an empty array, and an IOException during reading gives null. The input stream is not
     * closed here, so the caller keeps ownership of it.
     */
    public static byte[] eat(final InputStream in) {

        ByteArrayOutputStream byteBuffer = null;
        byte[] byteArray = null;
        try {
            byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteArray = byteBuffer.toByteArray();
        } catch (IOException e) {
            Debug.err("!!!エラー IOException発生 FileUtils.eat");
        } finally {
            if (byteBuffer != null) {
                try {
                    byteBuffer.close();
                } catch (IOException e) {
                    Debug.err("!!!エラー IOException;");
                }
            }
        }

        return byteArray;
    }

    /**
     * ファイル存在チェック
     */
    public static boolean exists(final String path) {
        // Only the prefix chooses the store. Anything that is neither "bundle/" nor "save/" throws
        // a RuntimeException instead of returning false.
        if (path.startsWith("bundle/")) {
            return existsAssetFile(path);
        } else if (path.startsWith("save/")) {
            return getFile(path).exists();
        } else {
            Debug.err("exists: 不正なパスです:[%s]", path);
            throw new RuntimeException();
        }
    }

    public static String getAbsolutePath(final String path) {
        return RooneyJActivity.getRootDirNameString() + "/" + path;
    }

    /**
     * ルートディレクトリのあるストレージ全体の容量 (byte)
     */
    public static long getExternalStorageFreeSize() {
        // Returns the whole capacity, block count times block size, not the free space. The cast
        // to long before multiplying matters: 3,000,000 blocks of 4096 bytes is 12,288,000,000,
        // which would overflow an int.
        final StatFs statFs = new StatFs(RooneyJActivity.getRootDirNameString());
        final int blockSize = statFs.getBlockSize();
        return (long) statFs.getBlockCount() * blockSize;
    }

    /**
     * No prefix check is made, so any relative path is simply appended to the root directory with
     * a slash.
     */
    public static File getFile(final String path) {
        return new File(RooneyJActivity.getRootDirNameString() + "/" + path);
    }

    /**
     * True only if cpi.bin can be opened; its contents are ignored, and any exception, such as a
     * missing file, gives false.
     */
    public static boolean isCpiFile(Context mContext) {
        boolean b = false;
        try {
            mContext.openFileInput("cpi.bin").close();
            b = true;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Same existence test as isCpiFile, for the rules.bin file that ruleFileSave writes.
     */
    public static boolean isRuleFile(Context mContext) {
        boolean b = false;
        try {
            InputStream in = mContext.openFileInput("rules.bin");
            b = true;
            in.close();
        } catch (Exception e) {
            b = false;
        }
        return b;
    }

    /**
     * Creates nothing and always returns false.
     */
    public static boolean mkRootDir() {
        Debug.log("mkRootDir: 何もしません");

        return false;
    }

    public static boolean mkdir(final String path) {
        boolean success = false;
        final File file = new File(RooneyJActivity.getRootDirNameString()
                + "/" + path);
        // File.mkdir creates only the last path element. It returns false, without an exception,
        // when the directory already exists or its parent is missing.
        if (file.mkdir()) {
            success = true;

            Debug.log("作った mkdir:%s", file.getAbsolutePath());
        } else {
            Debug.log("作らない mkdir:%s", file.getAbsolutePath());
        }

        return success;
    }

    /**
     * Allocates exactly length bytes and blocks until all of them are read. A stream that ends
     * early raises EOFException inside readFully, and a negative length fails on allocation; both
     * are rethrown as IOException with the cause attached.
     */
    public static byte[] readDataWithStream(final InputStream in,
            final int offset, final int length) throws IOException {
        byte[] bytes = null;
        try {
            bytes = new byte[length];
            new DataInputStream(in).readFully(bytes, 0, length);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        return bytes;
    }

    /**
     * Reads four bytes as a big-endian int: the first byte goes to bits 24–31 and the last to bits
     * 0–7. For bytes 00 00 01 02 the loop ORs 1<<8 and 2, giving 258, and a first byte of 0x80 or
     * above yields a negative number. Running out of bytes throws EOFException, which is wrapped
     * in IOException like any other failure.
     */
    public static int readIntWithStream(final InputStream in) throws IOException {
        int number = 0;
        try {
            for (int i = 3; 0 <= i; --i) {
                final int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                number = number | (b << (i * 8));
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        return number;
    }

    public static void removeAppDataFile() {
        removeFile("save/appdata/save_appdata");
    }

    /**
     * ファイルを消す
     */
    public static boolean removeFile(final String path) {
        // True only when the file existed and delete succeeded. A missing file is logged and
        // reported as false, not as an error.
        boolean success = false;

        final File file = getFile(path);
        if (file.exists()) {
            if (file.delete()) {
                success = true;
            }
        }

        if (success) {
            Debug.log("削除しました:%s", file.getAbsolutePath());
        } else {
            Debug.log("削除できませんでした:%s", file.getAbsolutePath());
        }

        return success;
    }

    /**
     * Deletes the six master data files one by one and ignores each result, so failing on one does
     * not stop the others.
     */
    public static void removeMasterDataFile() {
        removeFile("save/database/master_card");
        removeFile("save/database/master_item");
        removeFile("save/database/master_cardcategory");
        removeFile("save/database/master_boss");
        removeFile("save/database/master_scol");
        removeFile("save/database/master_combo");
    }

    public static void removeVersionFile() {
        removeFile("save/appdata/save_version");
    }

    /**
     * Both paths are resolved under the root directory, and File.renameTo's boolean is the only
     * failure signal.
     */
    public static boolean renameFile(final String old_path, final String new_path) {
        boolean success = false;

        final File from = getFile(old_path);
        final File to = getFile(new_path);
        if (from.renameTo(to)) {
            success = true;
        }

        if (success) {
            Debug.log("renameしました [%s] -> [%s]", from.getAbsolutePath(),
                    to.getAbsolutePath());
        } else {
            Debug.log("renameできませんでした [%s] -> [%s]",
                    from.getAbsolutePath(), to.getAbsolutePath());
        }

        return success;
    }

    /**
     * Writes "true" into private rules.bin the same way cpiFileSave writes cpi.bin, silently
     * dropping any exception.
     */
    public static void ruleFileSave(Context mContext) {
        try {
            OutputStream out = mContext.openFileOutput("rules.bin",
                    Context.MODE_PRIVATE);
            String str = "true";
            out.write(str.getBytes());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * パックファイルを展開して、含まれる各ファイルをbyte配列としてコールバックします。
     * 
     * @return 展開に成功したらtrue
     */
    public static boolean unpack(final File file, final UnpackCallback callback) {
        // Existence is checked first, so a missing file returns false without being opened. After
        // the 18-byte header, the reader makes one pass over the name/size table, filling parallel
        // lists, then one pass over the data blocks in the same order.
        final int T_SIZE = 4;

        Debug.detail("=== unpack:%s", file.getAbsolutePath());

        if (!file.exists()) {
            Debug.err("ファイルが存在しません: [%s]", file.getAbsolutePath());
            return false;
        }
        boolean success = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // Counts the bytes consumed so far. The stream position does the actual reading;
            // offset is only kept current and passed along.
            int offset = 0;

            Debug.detail("バイト数:%d [%s]", in.available(),
                    file.getAbsolutePath());

            // package file format: header
            //
            // PACK_HEADER_SIZE 18
            // signature('R', 'J')[2]
            // totalPackFileSize[4]
            // nPackFiles[4]
            // nPackFile[4]
            // nFiles[4]
            //
            // PACKED_FILE_TABLE_SIZE * nFiles
            // filename-length[4]
            // filename[n]
            // file-size[4]
            //
            // data * nFiles
            // flag[1]
            // data[file-size]

            // ヘッダー
            final int R = in.read();
            // The first two bytes must match the signature in the format comment. A mismatch ends
            // unpacking with false before any callback runs.
            if(R != 82){
                Debug.err("ヘッダが不正です R:%d (ヒント:3Gですか?)", R);
                return false;
            }else{
                offset += 1; // 2バイト目から読む
            }
            final int J = in.read();
            if(J != 74){
                Debug.err("ヘッダが不正です J:%d", J);
                return false;
            }else{
                offset += 1; // 3バイト目から読む
            }
            // 解析ヘッダー
            final int totalFileSize = readIntWithStream(in);
            offset += T_SIZE;
            final int packFileCount = readIntWithStream(in);
            offset += T_SIZE;
            final int nthPackFile = readIntWithStream(in);
            offset += T_SIZE;

            // Only the first pack of a series (nthPackFile 0) logs the header counters; they are
            // not otherwise used.
            if (0 == nthPackFile) {
                Debug.detail("totalFileSize:%d", totalFileSize);
                Debug.detail("packFileCount:%d", packFileCount);
                Debug.detail("nthPackFile:%d", nthPackFile);
            }

            final int fileCount = readIntWithStream(in);
            offset += T_SIZE;

            // ファイル読み込み準備
            final List<String> names = new ArrayList<String>();
            final List<Integer> sizes = new ArrayList<Integer>();
            // Each entry is a length, that many name bytes decoded with the platform default
            // charset, and a data size. Entries "a"/3 and "bc"/5 take 4+1+4 + 4+2+4 = 19 bytes,
            // and the data section then holds 1+3 and 1+5 bytes.
            for (int i = 0; i < fileCount; i++) {
                final int nameSize = readIntWithStream(in);
                offset += T_SIZE;

                final byte[] data = readDataWithStream(in, offset, nameSize);

                final String name = new String(data);
                offset += nameSize;

                final int fileSize = readIntWithStream(in);
                offset += T_SIZE;

                names.add(name);
                sizes.add(fileSize);
            }
            // ファイル読み込み
            for (int i = 0; i < fileCount; i++) {
                // Every data block begins with one flag byte, which is read and discarded before
                // the content.
                in.read(); // フラグ捨て

                final byte[] data = readDataWithStream(in, offset, sizes.get(i));
                offset += data.length;

                // 内容を渡す
                if (null != callback) {
                    // A null callback still reads and validates the whole pack. Callbacks already
                    // made stay made if a later read fails and unpack returns false.
                    callback.onUnpackEvent(names.get(i), data);
                }
            }
            success = true;
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                    // A failing close turns an otherwise successful unpack into false.
                    success = false;
                }
            }
        }
        return success;
    }
}
