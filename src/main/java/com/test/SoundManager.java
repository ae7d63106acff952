/*
 * Plays background music, voice and short sound effects through shared static state: one
 * MediaPlayer for BGM, one for voice, and a SoundPool whose sample ids are cached by path. Every
 * path must start with "bundle/" (packaged assets) or "save/" (a file found through FileUtils).
 * BGM is prepared by loadBgm and started by playBgm, and it loops between the points read from
 * bgm_loop.txt only as often as the caller polls repeatcheck. pause and resume bracket the app
 * lifecycle; while paused, the play methods and loadSe return without sound. The volume setters
 * store a level and apply it, or zero while muted.
 */
package com.test;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

//BGM SEを再生・停止するクラス

public class SoundManager {
    /**
     * Path of the last BGM that prepared successfully. stopBgm keeps it so playCurrentBgm can
     * reload the BGM; empty means none yet.
     */
    private static String _currentBgmFileName = "";
    /**
     * Set by every stopBgm, including the one inside loadBgm, and cleared only when playBgm starts
     * playback.
     */
    private static boolean _bgmStopped = false; // bgmをstopで止めたと思われるときにtrue(resume時に勝手になるのを防ぎたい)
    private static MediaPlayer _bgmPlayer = null;
    private static MediaPlayer _voicePlayer = null;
    /**
     * sePoolUnloadCheck replaces this pool, so callers must not hold on to an older reference.
     */
    private static SoundPool _soundPool = null;
    /**
     * Maps an SE path to its SoundPool sample id; cleared together with the pool in
     * sePoolUnloadCheck.
     */
    private static Map<String, Integer> _loadedSeIds = new HashMap<String, Integer>();

    private static boolean _isMute = false;
    private static float _bgmVolume = 1f;
    private static float _seVolume = 1f;
    private static float _voiceVolume = 1f;
    /**
     * Set by pause and cleared by resume.
     */
    private static boolean _paused = false;
    /**
     * Volume actually passed to SoundPool.play: _seVolume, or 0 while muted. setSeVolume keeps it
     * up to date.
     */
    static float _effectiveSeVolume = 1;

    /**
     * Stream id of the most recent SE only; this is the one stream stopped before the pool is
     * rebuilt.
     */
    static int seStreamId;
    /**
     * Index 0 is the loop start and index 1 the loop end, as read by getRepeatPoint.
     */
    private static int[] _bgmLoopPos = null; //ループ位置(ミリ秒),ループ情報がないときはnull

    static {
        // loadSe and playSe use the pool without null checks, so it must exist before any call.
        initSoundPool();
    }

    /**
     * Returns true when the sample for path is cached, including one loaded earlier. Returns false
     * while paused or when the file is missing; a path with neither prefix is logged and throws.
     * SoundPool loads asynchronously, so true means the load was queued, not that decoding has
     * finished.
     */
    private static boolean loadSe(String path) {
        if (_paused) {
            return false;
        }

        if (_loadedSeIds.containsKey(path)) {
            return true;
        }

        if (path.startsWith("bundle/")) {
            // "bundle/" on its own names no file.
            if (path.equals("bundle/")) {
                Debug.warning("ファイルが見つかりません: [%s]", path);
                return false;
            }
        } else if (path.startsWith("save/")) {
            // 外部保存領域のファイルは下で読み込む
        } else {
            Debug.err("SoundManager#loadSe パスがおかしい path:[%s]", path);
            throw new RuntimeException();
        }

        if (path.startsWith("bundle/")) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager assetManager = RooneyJActivity.getAppContext().getResources().getAssets();
                afd = assetManager.openFd(path);
                // Priority 1. The id is cached at once, before the listener reports that loading
                // has completed.
                int seId = _soundPool.load(afd, 1);
                _loadedSeIds.put(path, seId);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (Exception e2) {
                    }
                }
            }
        } else {
            File seFile = FileUtils.getFile(path);
            if (!seFile.isFile()) {
                Debug.warning("ファイルがありません path:[%s]", path);
                return false;
            }

            int seId = _soundPool.load(seFile.getAbsolutePath(), 1);
            _loadedSeIds.put(path, seId);
            return true;
        }
    }

    /** load とは違う */
    private static void initSoundPool() {
        // At most 10 simultaneous streams, on the music stream.
        _soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        _soundPool.setOnLoadCompleteListener(new SoundPoolLoadListener());
    }

    public static void disposeVoice() {
        stopVoice();
    }

    /** 同じパスで呼ばれたとき毎回開くのおかしい・・・ */
    public static int[] getRepeatPoint(String path) {
        // The key is the file name up to its first dot: "bundle/bgm/title.ogg" gives "title", and
        // "a.b.ogg" gives "a".
        String[] dirs = path.split("/");
        String key = dirs[dirs.length - 1].split("\\.")[0];// ファイル名から拡張子を削った文字列

        double startPos;
        double endPos;
        AssetManager assetManager = RooneyJActivity.getAppContext().getResources().getAssets();
        InputStream open = null;
        BufferedReader br = null;

        try {
            // A missing file makes open throw IOException, which is swallowed, so the method
            // returns null and the BGM plays without looping.
            open = assetManager.open("bundle/bgm_loop.txt");

            br = new BufferedReader(new InputStreamReader(open));

            String str;
            // Each line is "key start end" split on single spaces, times in seconds. "title 12.5
            // 98.25" becomes {12500, 98250} in milliseconds, with the fractions truncated. The
            // first line whose first word is the key wins.
            while ((str = br.readLine()) != null) {
                // Requiring the trailing space keeps key "title" from matching a line for
                // "title2".
                if (!str.startsWith(key + " ")) continue;
                String[] results = str.split(" ");
                // Only IOException is caught, so a line with fewer than three fields, or with a
                // field that is not a number, throws out of this method.
                startPos = Double.parseDouble(results[1]) * 1000;
                endPos = Double.parseDouble(results[2]) * 1000;
                return new int[]{(int) startPos, (int) endPos};
            }

        } catch (IOException e) {
        } finally {
            try {
                if (open != null) open.close();
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        // null means no loop data; repeatcheck then leaves playback alone.
        return null;
    }

    /** 音楽が再生中か？ */
    public static boolean isMusicActive(Context context) {
        // Reports music playing from anywhere on the device, not only from this app.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.isMusicActive();
    }

    /** アプリから再生されているな音楽があるか？ */
    public static boolean isPlayAppSound() {
        // SoundPool effects are not counted.
        boolean isBgmRunning = _bgmPlayer != null && _bgmPlayer.isPlaying();
        boolean isVoiceRunning = _voicePlayer != null && _voicePlayer.isPlaying();
        return isBgmRunning || isVoiceRunning;
    }

    /** _currentBgmFileNameがpathで指定されたBGMなら再生中か？ */
    public static boolean isRunningBgm(String path) {
        Debug.log("SoundManager#isRunningBgm");
        Debug.detail("  _currentBgmFileName:[%s]", _currentBgmFileName);
        Debug.detail("  path:[%s]", path);

        boolean isRunning = true;
        // A BGM that is prepared but not started, or paused, counts as not running even when the
        // path matches.
        if (path.equals(_currentBgmFileName) && _bgmPlayer != null && _bgmPlayer.isPlaying()) {
            Debug.detail("  > BGM RUNNING...");
        } else {
            isRunning = false;
        }

        return isRunning;
    }

    /**
     * Prepares path as the BGM without starting it. If that path is already playing, returns true
     * and leaves it running. Otherwise it releases the old player, reads the loop points and
     * prepares a new player synchronously. On failure the new player is released and false is
     * returned, and _currentBgmFileName keeps its previous value.
     */
    public static boolean loadBgm(String path) {
        if (_currentBgmFileName.equals(path) && _bgmPlayer != null && _bgmPlayer.isPlaying()) {
            return true;
        }

        // This sets _bgmStopped, so after a bare load resume will not start the BGM until playBgm
        // does.
        stopBgm();
        Debug.log("SoundManager#loadBgm path:[%s]", path);

        _bgmLoopPos = getRepeatPoint(path);

        if (path.startsWith("bundle/")) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager assetManager = RooneyJActivity.getAppContext().getResources().getAssets();
                afd = assetManager.openFd(path);

                _bgmPlayer = new MediaPlayer();
                _bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The volume is applied before prepare, so mute is already in effect when playback
                // starts.
                setBgmVolume(_bgmVolume);
                _bgmPlayer.prepare();
                // The name is recorded only after prepare succeeds.
                _currentBgmFileName = path;
                Debug.detail("SoundManager#loadBgm>>> _currentBgmFileName:%s", _currentBgmFileName);
                return true;
            } catch (IOException e) {
                Debug.err("SoundManager#loadBgm BGM ファイルがない:%s", path);
                // Releases the half-built player, leaving _bgmPlayer null.
                stopBgm();
                return false;
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else if (path.startsWith("save/")) {
            File bgmFile = FileUtils.getFile(path);
            if (!bgmFile.isFile()) {
                Debug.warning("SoundManager#LoadBgm ファイルがありません path:[%s]", path);
                // The old player was already released above, so _bgmPlayer is null here.
                return false;
            }

            try {
                _bgmPlayer = new MediaPlayer();
                _bgmPlayer.setDataSource(bgmFile.getAbsolutePath());
                setBgmVolume(_bgmVolume);
                _bgmPlayer.prepare();
                _currentBgmFileName = path;
                Debug.detail("SoundManager#loadBgm >>> _currentBgmFileName:[%s]", _currentBgmFileName);
                return true;
            } catch (IllegalArgumentException e) {
                Debug.err("SoundManager#loadBgm BGM読み込みエラー IlleagalArgumentException path:[%s]", path);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Debug.err("BGM読み込みエラー IllegalStateException path:[%s]", path);
                e.printStackTrace();
            } catch (IOException e) {
                Debug.err("BGM読み込みエラー IOException path:[%s]", path);
                e.printStackTrace();
            }
            stopBgm();
            return false;
        } else {
            Debug.err("SoundManager#loadBgm パスがおかしい path:[%s]", path);
        }
        return false;
    }

    /**
     * Replaces the voice player with a prepared, non-looping one for path. Errors are only logged,
     * and the player is left null.
     */
    public static void loadVoice(String path) {
        Debug.log("SoundManager#loadVoice path:[%s]", path);
        // Loading only prepares the voice, and playVoice starts it. If loading fails, _voicePlayer
        // is null and playVoice does nothing.
        stopVoice();

        if (path.startsWith("bundle/")) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager assetManager = RooneyJActivity.getAppContext().getResources().getAssets();
                afd = assetManager.openFd(path);

                _voicePlayer = new MediaPlayer();
                _voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                _voicePlayer.setLooping(false);
                setVoiceVolume(_voiceVolume);

                _voicePlayer.prepare();
            } catch (IOException e) {
                Debug.warning("Voice ファイルがない:%s", path);
                stopVoice();
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else if (path.startsWith("save/")) {
            File voiceFile = FileUtils.getFile(path);
            if (!voiceFile.isFile()) {
                Debug.warning("Voiceファイルがありません path:[%s]", path);
                // stopVoice has already released the previous voice.
                return;
            }

            try {
                _voicePlayer = new MediaPlayer();
                _voicePlayer.setDataSource(voiceFile.getAbsolutePath());
                _voicePlayer.setLooping(false);
                setVoiceVolume(_voiceVolume);
                _voicePlayer.prepare();
            } catch (IllegalArgumentException e) {
                Debug.err("Voice読み込みエラー IlleagalArgumentException path:[%s]", path);
                e.printStackTrace();
                stopVoice();
            } catch (IllegalStateException e) {
                Debug.err("Voice読み込みエラー IllegalStateException path:[%s]", path);
                e.printStackTrace();
                stopVoice();
            } catch (IOException e) {
                Debug.err("Voice読み込みエラー IOException path:[%s]", path);
                e.printStackTrace();
                stopVoice();
            }
        } else {
            Debug.err("SoundManager#loadVoice パスがおかしい path:[%s]", path);
        }
    }

    /**
     * A second call returns at once. Playing BGM is paused and keeps its position. A playing voice
     * is paused, while a voice that is not playing is released, so playVoice cannot start it after
     * resume. SE streams are paused by autoPause.
     */
    public static void pause() {
        if (_paused) return;
        _paused = true;

        Debug.log("SoundManager#pause");
        if (_bgmPlayer != null){
            if (_bgmPlayer.isPlaying()) {
                _bgmPlayer.pause();
                Debug.log("BGM suspend");
            }
            else
                Debug.log("BGM not suspend");
        }
        else{
            Debug.log("BGM not suspend");
        }
        if (_voicePlayer != null) {
            if (_voicePlayer.isPlaying()) {
                _voicePlayer.pause();
            } else {
                stopVoice();
            }
        }
        _soundPool.autoPause();
    }

    /**
     * A paused, unstarted or different BGM is reloaded, so it restarts from the beginning even
     * when the path is the same.
     */
    public static void playBgm(String path) {
        if (_paused) {
            return;
        }

        Debug.log("SoundManager#playBGM path:[%s]", path);

        if (_currentBgmFileName.equals(path) && _bgmPlayer != null && _bgmPlayer.isPlaying()) {
            return;
        }

        boolean bgmLoaded = loadBgm(path);

        Debug.detail("bgm loaded:" + bgmLoaded);

        // When this reports music, the BGM stays prepared but silent, and _bgmStopped stays true.
        if (RooneyJActivity.isMusicActive()) {
            Debug.detail("音楽再生中なので、BGM再生しません BGM:%s", path);
        } else if (!bgmLoaded || _bgmPlayer == null) {
            // 読み込めなかったときは何もしない
        } else if (!_bgmPlayer.isPlaying()) {
            Debug.detail("bgm start");
            // Clearing the flag lets resume restart this BGM later.
            _bgmStopped = false;
            _bgmPlayer.start();
        } else {
            Debug.detail("bgm playing");
        }
    }

    /** 現在のBGMがあればそれを再生する */
    public static void playCurrentBgm() {
        if (_paused)
            return;

        if (RooneyJActivity.isMusicActive()) {
            Debug.detail("音楽再生中なので、BGM再生しません: (currentBGM)");
            return;
        }

        Debug.detail("SoundManager#playCurrentBgm() _currentBgmFileName:[%s]", _currentBgmFileName);

        if (_bgmPlayer == null) {
            Debug.detail("nullなので再セットアップ [%s]", _currentBgmFileName);

            if (!_currentBgmFileName.equals("")) {
                playBgm(_currentBgmFileName);
            } else {
                Debug.warning("BGMプレイヤーが設定されていません");
            }
            return;
        }

        if (_bgmPlayer.isPlaying()) {
            // なにか再生中
            Debug.err("BGM再生中です");
        } else {
            _bgmPlayer.start();
        }
    }

    public static void playSe(String path) {
        if (_paused)
            return;

        if (loadSe(path)) {
            int seId = _loadedSeIds.get(path);
            // Same left and right volume, priority 1, no repeat (0) and normal rate (1.0).
            seStreamId = _soundPool.play(seId, _effectiveSeVolume, _effectiveSeVolume, 1, 0, 1.0f);
            Debug.log("Play SE:[%s]", path);
        }
    }

    /**
     * Starts a voice prepared by loadVoice, or continues one paused by pause from its position.
     */
    public static void playVoice() {
        if (_paused)
            return;

        if (_voicePlayer != null && !_voicePlayer.isPlaying()) {
            _voicePlayer.start();
        }
    }

    /** 再生中のBGMを停止 */
    public static void release() {
        Debug.log("SoundManager#release");
        stopBgm();
    }

    /**
     * Jumps back to the loop start once playback reaches the loop end, and carries the overrun
     * across. With loop {12500, 98250} and position 98400, it seeks to 12500 + 98400 - 98250 =
     * 12650. With no loop data, or an end of 0, the BGM simply plays to the end of the file.
     */
    public static void repeatcheck() {

        int seekPos;

        if (_bgmPlayer != null) {
            if (_bgmPlayer.isPlaying()) {
                if (_bgmLoopPos != null && _bgmLoopPos[1] != 0) { //ループ再生時
                    if (_bgmPlayer.getCurrentPosition() >= _bgmLoopPos[1]) {
                        seekPos = _bgmLoopPos[0] + _bgmPlayer.getCurrentPosition() - _bgmLoopPos[1];
                        Debug.log("SoundManager#repeatcheck seekTo:%d", seekPos);
                        Debug.log("SoundManager#repeatcheck _bgmLoopPos[0]:%d", _bgmLoopPos[0]);
                        _bgmPlayer.seekTo(seekPos);//ループ開始位置に戻す
                    }
                }
            }

        }
    }

    /**
     * Acts only after pause. BGM restarts unless stopBgm was the last thing to touch it. playVoice
     * can continue only a voice that pause paused.
     */
    public static void resume() {
        if (!_paused) return;

        _paused = false;

        Debug.log("SoundManager#resume");
        if (!_bgmStopped) {
            playCurrentBgm();
        }

        playVoice();
        _soundPool.autoResume();
    }

    /**
     * Below 15 cached paths nothing happens. At 15 or more, it stops the last SE stream, unloads
     * every sample, releases and rebuilds the pool, and clears the cache, so later playSe calls
     * load from the files again.
     */
    public static void sePoolUnloadCheck() {
        if (_loadedSeIds.size() < 15) {
            return;
        }

        _soundPool.stop(seStreamId);
        for (Map.Entry<String, Integer> e : _loadedSeIds.entrySet()) {
            _soundPool.unload(e.getValue());
        }

        _soundPool.release();
        initSoundPool();
        // Clearing the cache matters because old ids belong to the released pool and must not be
        // played on the new one.
        _loadedSeIds.clear();
    }

    /**
     * The level is stored even when there is no player, so loadBgm applies it later; muting sets
     * zero without losing the stored level.
     */
    public static void setBgmVolume(float volume) {
        _bgmVolume = volume;
        Debug.log("SoundManager#setBgmVolume> _bgmVolume:%f", _bgmVolume);
        if (_bgmPlayer != null) {
            if (_isMute) {
                Debug.log(">setBgmVolume> _isMute:true");
                _bgmPlayer.setVolume(0f, 0f);
            } else {
                _bgmPlayer.setVolume(_bgmVolume, _bgmVolume);
            }
        }
    }

    /**
     * Reapplies every stored level so the new mute state takes effect at once on existing players
     * and on the next SE.
     */
    public static void setMute(boolean isMute) {
        _isMute = isMute;

        setBgmVolume(_bgmVolume);
        setSeVolume(_seVolume);
        setVoiceVolume(_voiceVolume);
    }

    /**
     * Only the next playSe uses the new value; SE streams already playing keep their volume.
     */
    public static void setSeVolume(float volume) {
        _seVolume = volume;
        if (_isMute) {
            _effectiveSeVolume = 0;
        } else {
            _effectiveSeVolume = _seVolume;
        }
    }

    public static void setVoiceVolume(float volume) {
        _voiceVolume = volume;

        if (_voicePlayer != null) {
            if (_isMute) {
                _voicePlayer.setVolume(0f, 0f);
            } else {
                _voicePlayer.setVolume(_voiceVolume, _voiceVolume);
            }
        }
    }

    /**
     * Marks the BGM as stopped even when there is no player. _currentBgmFileName is kept, and the
     * released player needs loadBgm or playCurrentBgm before it can play again.
     */
    public static void stopBgm() {
        Debug.log("SoundManager#stopBgm: [%s]", _currentBgmFileName);
        _bgmStopped = true;

        if (_bgmPlayer != null) {
            if (_bgmPlayer.isPlaying()) {
                _bgmPlayer.stop();
            }
            _bgmPlayer.release();
            _bgmPlayer = null;
        }
    }

    /**
     * After this, playVoice does nothing until loadVoice prepares a new voice.
     */
    public static void stopVoice() {
        if (_voicePlayer != null) {
            if (_voicePlayer.isPlaying()) {
                _voicePlayer.stop();
            }

            _voicePlayer.release();
            _voicePlayer = null;
        }
    }
}
