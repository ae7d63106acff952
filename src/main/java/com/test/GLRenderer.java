/*
 * Bridges the Android view and a native game loop. Touch callbacks convert screen pixels into a
 * 480×320 game space and queue the events. doTask, called each frame, drains those events into
 * native code, sets the projection on the first frame, forwards finished network and bitmap tasks,
 * and then runs nativeMain. Screen size and offsets are static fields written by setupScreen and
 * read by the conversion and the getters, so setupScreen must run before any touch is converted.
 */
package com.test;

import android.graphics.Point;
import android.opengl.GLES11;
import android.view.MotionEvent;

import com.valvirio.million.billing.RooneyBilling;
import com.valvirio.million_tw.GCMController;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * RooneyJ専用自前レンダラクラスです
 */
public class GLRenderer {

    // ===========================================================
    // Fields
    // ===========================================================

    /** 画面サイズ */
    private static int screenHeight;
    /** 画面サイズ */
    private static int screenWidth;

    /** 画面オフセット */
    private static int screenOffsetX;
    /** 画面オフセット */
    private static int screenOffsetY;

    /**
     * Offsets scaled by the fit ratio, computed in setupScreen.
     */
    private int scaledOffsetX;
    private int scaledOffsetY;

    /**
     * Last queued action. When it is ACTION_UP, touchesMoved starts a new press instead of a move.
     */
    private int touchState = MotionEvent.ACTION_CANCEL;
    /**
     * Filled by the touch methods and drained by doTask, possibly on different threads, hence the
     * synchronized list.
     */
    private List<TouchEvent> touchEvents = Collections
            .synchronizedList(new LinkedList<TouchEvent>());

    // ===========================================================
    // Methods
    // ===========================================================

    private native void nativeAddTouchEvent(final int touchState, final int x,
            final int y, final int pointerId);

    /**
     * 終了処理
     */
    private native void nativeCleanup();

    private native void nativeGestureBegin();

    private native void nativeGestureEnd();

    private native void nativeGestureScale(float scale);

    private native void nativeSendTaskData(byte[] data, int sender, int error);

    private native void nativeSendTextureData(int imageId, int texId,
            int width, int height, int texWidth, int texHeight, float scale,
            int queued, int sender);

    public native void nativeInitialize(int type);

    public native void nativeMain(int event);

    /**
     * 終了処理
     */
    public void cleanup() {
        this.nativeCleanup();
    }

    /**
     * Drops queued touches and resets the state, so the next move is not taken as a continuation.
     */
    public void clearTouchEvent() {
        this.touchEvents.clear();
        this.touchState = MotionEvent.ACTION_CANCEL;
    }

    /**
     * タスク実行
     */
    public void doTask(final int cnt) {
        // The size is read once, so events added while draining wait for the next frame. A DOWN
        // ends the loop early and leaves later events queued, so each frame delivers at most one
        // new press.
        final int touchEventsSize = this.touchEvents.size();
        for (int i = 0; i < touchEventsSize; ++i) {
            final TouchEvent event = this.touchEvents.remove(0);

            int touchState = 0;
            switch (event.action) {
            case MotionEvent.ACTION_DOWN:
                touchState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                touchState = 1;
                break;
            case MotionEvent.ACTION_UP:
                touchState = 2;
                break;
            default:
                // The touch methods below only ever queue DOWN, MOVE and UP.
                throw new RuntimeException("undefined touchEvent:" + event);
            }

            this.nativeAddTouchEvent(touchState, event.x, event.y,
                    event.id);

            if (touchState == 0) {
                break;
            }
        }

        // cnt 0 marks the first frame: the viewport is set to the fitted area and a 960×640
        // orthographic projection is loaded before clearing.
        if (cnt == 0) {
            // setupViewport;
            GLES11.glViewport(screenOffsetX, screenOffsetY, screenWidth,
                    screenHeight);
            GLES11.glMatrixMode(GLES11.GL_PROJECTION);
            GLES11.glLoadIdentity();
            GLES11.glOrthof(0, 960, 0, 640, 0.5f, -0.5f);
            GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
            GLES11.glLoadIdentity();
            // setupOpenGL
            GLES11.glClearColor(0, 0, 0, 0);
            GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT
                    | GLES11.GL_DEPTH_BUFFER_BIT);
        }

        final List<Task> doneConnectTaskList = AsyncTaskRunner
                .getDoneConnectTaskList();
        // At most one finished connect task is handled per frame, and only while no connection is
        // running.
        if (!doneConnectTaskList.isEmpty() && !AsyncTaskRunner.isConnecting()) {
            final Task task = doneConnectTaskList.remove(0);
            // The flag starts as whether more requests are queued. It is forced false when the
            // finished task's sender, or the next queued sender, is 10000, 10001, 100000 or
            // 100001. The finished task is dispatched only if the flag ends up false.
            boolean existsRequestConnectTask = AsyncTaskRunner
                    .existsRequestConnectTask();
            switch (task.sender) {
            case 10000:
            case 10001:
            case 100000:
            case 100001:
                existsRequestConnectTask = false;
                break;
            }
            if (AsyncTaskRunner.existsRequestConnectTask()) {
                final int sender = AsyncTaskRunner.getNextConnectPostSender();
                switch (sender) {
                case 10000:
                case 10001:
                case 100000:
                case 100001:
                    existsRequestConnectTask = false;
                    break;
                }
            }

            // If requests remain queued, the next one is posted now, before the finished task is
            // dispatched.
            if (AsyncTaskRunner.existsRequestConnectTask()) {
                Debug.warning("<> キューに溜まっている次の通信タスクを処理します: data.length:%d task.sender:%d task.error:%d",
                                task.data.length, task.sender, task.error);
                AsyncTaskRunner.nextConnectPost();
            }

            if (!existsRequestConnectTask) {
                // Senders 10001, 100000 and 100001 go to Java handlers; 10000 and every other id
                // go to native code with their data and error.
                switch (task.sender) {

                case 10001:
                    FullImageDownloader.LoadTexture(task.data);
                    break;

                // GCM デバイストークン送信
                case 100000:
                    GCMController.onResultPostDeviceToken(task.data, task.error);
                    break;

                // 課金検証
                case 100001:
                    RooneyBilling.onResultVerify(task.data, task.error);
                    break;

                default:
                    this.nativeSendTaskData(task.data, task.sender,
                            task.error);
                    break;
                }
            }
        }

        final List<AsyncBitmapTask> bitmapTaskList = AsyncTaskRunner
                .getBitmapTaskList();
        // The head of the list goes through two phases. First it is marked running and started
        // asynchronously. On later frames it is either reset after a decode error, so the next
        // frame restarts it, or, once a decoded bitmap is done, turned into a GL texture, sent to
        // native code and removed.
        if (!bitmapTaskList.isEmpty()) {
            if (bitmapTaskList.get(0).running) {
                if (bitmapTaskList.get(0).isDecodeError) {
                    bitmapTaskList.get(0).isDecodeError = false;
                    bitmapTaskList.get(0).running = false;
                } else {
                    final List<AsyncBitmapTask> doneBitmapTaskList = AsyncTaskRunner
                            .getDoneBitmapTaskList();
                    if (!doneBitmapTaskList.isEmpty()) {
                        final AsyncBitmapTask task = doneBitmapTaskList.remove(0);

                        final Texture texture = TextureLoader.loadTexture(task.bitmap,
                                task.scale);

                        this.nativeSendTextureData(task.imageId,
                                texture.texId, texture.width,
                                texture.height, texture.texWidth,
                                texture.texHeight, task.scale,
                                task.horo ? 1 : 0,
                                task.sender);

                        bitmapTaskList.remove(0);
                    }
                }
            } else {
                bitmapTaskList.get(0).running = true;
                AsyncTaskRunner.startLoadBitmapAsync(bitmapTaskList.get(0));
            }
        }

        // nativeMain gets 0 on the first frame and 1 afterwards.
        this.nativeMain(cnt <= 0 ? 0 : 1);
    }

    public void gestureBegin() {
        this.nativeGestureBegin();
    }

    public void gestureEnd() {
        this.nativeGestureEnd();
    }

    public void gestureScale(final float scale) {
        this.nativeGestureScale(scale);
    }

    public void setupScreen(final int width, final int height) {
        // 3:2 の比率を保ったまま画面に収まる最大サイズを求める
        int w = 0;
        int h = 0;
        // Grows w and h in steps of 3 and 2 until either would exceed the view. For 1280×720 the
        // height stops it at 1080×720, giving offsets 100 and 0, and scaledOffsetX = 100 ×
        // 1080/1280, truncated to 84.
        while (w + 3 <= width && h + 2 <= height) {
            w += 3;
            h += 2;
        }

        GLRenderer.screenWidth = w;
        GLRenderer.screenHeight = h;

        GLRenderer.screenOffsetX = (width - GLRenderer.screenWidth) / 2;
        GLRenderer.screenOffsetY = (height - GLRenderer.screenHeight) / 2;

        final double shrinkNum = 1.0 * w / width;
        this.scaledOffsetX = (int) ((width - w) / 2.0 * shrinkNum);
        this.scaledOffsetY = (int) ((height - h) / 2.0 * shrinkNum);

    }

    public void touchesBegan(final int pointerId, int x, int y) {
        final Point p = toGameCoord(x, y);
        // Presses outside the fitted area are ignored.
        if (p.x == -1 || p.y == -1) {
            return;
        }

        final TouchEvent event = new TouchEvent(MotionEvent.ACTION_DOWN, p.x,
                p.y, pointerId);
        this.touchEvents.add(event);
        this.touchState = MotionEvent.ACTION_DOWN;
    }

    public void touchesEnded(final int pointerId, int x, int y) {
        // There is no bounds check here; touchesMoved clamps coordinates before calling, so its
        // release lands on the edge of the area.
        final Point p = toGameCoord(x, y);
        final TouchEvent event = new TouchEvent(MotionEvent.ACTION_UP, p.x,
                p.y, pointerId);
        this.touchEvents.add(event);
        this.touchState = MotionEvent.ACTION_UP;
    }

    public void touchesMoved(final int pointerId, int x, int y) {
        // After a release, further movement starts a new press.
        if (this.touchState == MotionEvent.ACTION_UP) {
            this.touchesBegan(pointerId, x, y);
        } else {
            final Point p = toGameCoord(x, y);
            // Leaving the area clamps the point to the area's edge and queues it as a release.
            if (p.x == -1 || p.y == -1) {
                // 最後のタッチとして渡す
                x = Math.max(screenOffsetX, Math.min(x, screenOffsetX
                        + screenWidth));
                y = Math.max(screenOffsetY, Math.min(y, screenOffsetY
                        + screenHeight));
                this.touchesEnded(pointerId, x, y);
            } else {
                final TouchEvent event = new TouchEvent(MotionEvent.ACTION_MOVE,
                        p.x, p.y, pointerId);
                this.touchEvents.add(event);
                this.touchState = MotionEvent.ACTION_MOVE;
            }
        }
    }

    /**
     * Scales each axis separately onto 0–480 and 0–320 with rounding, and returns -1 for points
     * outside the fitted area. With width 1080 at offset 100, x 640 maps to 540 × 480/1080 = 240.
     */
    private static Point toGameCoord(final int x, final int y) {
        int newX;
        if (screenOffsetX <= x && x <= (screenOffsetX + screenWidth)) {
            final double shrinkW = 1.0 * 480 / screenWidth;
            newX = (int) (shrinkW * (x - screenOffsetX) + 0.5);
        } else {
            newX = -1;
        }
        int newY;
        if (screenOffsetY <= y && y <= (screenOffsetY + screenHeight)) {
            final double shrinkH = 1.0 * 320 / screenHeight;
            newY = (int) (shrinkH * (y - screenOffsetY) + 0.5);
        } else {
            newY = -1;
        }

        return new Point(newX, newY);
    }

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getScreenOffsetX() {
		return screenOffsetX;
	}

	public static int getScreenOffsetY() {
		return screenOffsetY;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}
}
