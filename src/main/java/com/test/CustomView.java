/*
 * A SurfaceView that owns the EGL display, context and window surface for OpenGL ES rendering,
 * drives a GLRenderer each frame, and forwards touch and pinch input to it. The EGL handles and
 * gl10 are static, so they outlive a single view instance. surfaceChanged creates them while gl10
 * is null and otherwise only rebuilds the window surface through resumeGL. runMainLoop posts a
 * MainLoopRunnable through the Handler, and doTask renders, counts frames and swaps buffers while
 * running is true. finish calls renderer cleanup, then releases the surface, then tears down the
 * context and display.
 */
package com.test;

import android.content.Context;
import android.opengl.GLES11;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGLを起動させるView
 */
public class CustomView extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback {

  private static EGL10 egl;
  /**
   * Saved in surfaceCreated and surfaceChanged so that resumeGL can later recreate the window
   * surface.
   */
  private static SurfaceHolder holder;

  /** 目標FPS */
  static float targetFps = 30;

  /**
   * Frames counted in the last measuring window of just over one second, set in doTask.
   */
  private static int fps = 0;

  /**
   * Set by initializeGL and reset to null by finalizeGL (eglSurface also by pauseGL); the null
   * checks on them let teardown and resume run more than once.
   */
  private static EGLContext eglContext = null;
  private static EGLDisplay eglDisplay = null;
  private static EGLSurface eglSurface = null;
  private static EGLConfig eglConfig = null;

  /**
   * Null also serves as the "GL not initialized" marker that surfaceChanged tests.
   */
  private static GL10 gl10 = null;

  private GLRenderer renderer;

  /**
   * Cycles through 0..231 in doTask.
   */
  private static int frameIndex = 0;

  /** 画面ごとのFPSカウント 測定開始時刻 */
  private long lastFpsTime = 0;

  /** 画面ごとのFPSカウント */
  private int frameCount = 0;

  
  /** スリープ（アプリを動かさない）状態か */
  private boolean sleeping = false;
  
  /** メインループが回っているか */
  boolean running = false;
  
  /** ハンドラ メインループの遅延実行に使う */
  Handler handler = new Handler();
  
  int reserved=0;
  /**
   * コンストラクタ
   * @param context
   */
  public CustomView(Context context) {
    super(context);
    Debug.log("CustomView コンストラクタ");
    // レンダラーを生成
    renderer = new GLRenderer();

    // キーイベントを取得するためにフォーカスを当てる
    setFocusable(true);
    // サーフェスを生成
    getHolder().addCallback(this);
    // 画面サイズをGLに設定
    renderer.setupScreen(RooneyJActivity.getDisplayWidth(), RooneyJActivity.getDisplayHeihgt());

    // ピンチジェスチャーの検出
    scaleDetector = new ScaleGestureDetector(context, this);
  }

  /**
   * OpenGL用のGLを取得します。
   * @return
   */
  public static GL10 getGl10() {
    return gl10;
  }
  
  /**
   * Frame per Second を取得します。
   * @return
   */
  public static float getFps() {
    // fps is an int frame count, widened to float here.
    return fps;
  }

  /**
   * fps値を設定します
   * @param fps
   */
  public static void setFPS(float fps) {
		targetFps = fps;
	}
  
  /**
   * サウンドを再開し、メインループを回します。
   */
  public void activate() {
    Debug.log("CustomView#activate");
    /** サウンドマネージャの一時停止解除 */
    SoundManager.resume();
    runMainLoop();
	
  }
  /**
   * メインループとサウンドを停止します。
   */
  public void deactivate() {
  	Debug.log("CustomView#deactivate");
  	
    // メインループ停止
    running = false;
  	
    // 音停止
    SoundManager.pause();

  }

  /**
   * OpenGLのFrameworkを破棄します。
   */
  public void finalizeGL() {
    Debug.log("CustomView finalizeGL -- 破棄");
    // Stop the loop before teardown so doTask no longer renders or swaps.
    running = false;
    if (eglSurface != null) {
      // The surface is unbound before it is destroyed, then the context is destroyed, then the
      // display is terminated. Each step is skipped once its handle is null, so a second call
      // makes no EGL calls.
      egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
          EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(eglDisplay, eglSurface);
      eglSurface = null;
    }
    if (eglContext != null) {
      egl.eglDestroyContext(eglDisplay, eglContext);
      eglContext = null;
    }
    if (eglDisplay != null) {
      egl.eglTerminate(eglDisplay);
      eglDisplay = null;
    }
    gl10 = null;

  }

  /**
   * 最終的な破棄を呼びます。
   */
  public void finish() {
    Debug.log("CustomView finish BEGIN");
    // Renderer cleanup runs first, while the surface is still bound; pauseGL then releases the
    // surface, so finalizeGL's own surface branch finds it already null.
    renderer.cleanup();
    pauseGL();
    finalizeGL();
    Debug.log("CustomView finish END");
  }

  /**
   * OpenGL Frameworkを開始します
   */
  public void initializeGL() {
    Debug.log("CustomView initializeGL BEGIN");
    egl = (EGL10)EGLContext.getEGL();
    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    // On failure the method returns early with eglDisplay set but eglContext, eglSurface and gl10
    // still null.
    if (!egl.eglInitialize(eglDisplay, new int[] {-1, -1})) {
      Debug.err("!eglInitialize");
      return;
    }

    EGLConfig[] eglConfigList = new EGLConfig[1];
    int[] count = new int[1];
    // A list holding only EGL_NONE sets no constraints, so any config may match; only the first is
    // kept.
    int[] configSpec = new int[] {
        EGL10.EGL_NONE,
    };

        
    if (!egl.eglChooseConfig(eglDisplay, configSpec, eglConfigList, 1, count)) {
      Debug.err("!eglChooseConfig");
      throw new RuntimeException();
    }
    eglConfig = eglConfigList[0];

    // The attribute logging runs only when a config was actually returned.
    if (eglConfig != null) {
      int[] value = new int[1];
      egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_RED_SIZE, value);
      Debug.detail("EGL_RED_SIZE : " + value[0]);
      egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_GREEN_SIZE, value);
      Debug.detail("EGL_GREEN_SIZE : " + value[0]);
      egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_BLUE_SIZE, value);
      Debug.detail("EGL_BLUE_SIZE : " + value[0]);
      egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_ALPHA_SIZE, value);
      Debug.detail("EGL_ALPHA_SIZE : " + value[0]);
      egl.eglGetConfigAttrib(eglDisplay, eglConfig, EGL10.EGL_DEPTH_SIZE, value);
      Debug.detail("EGL_DEPTH_SIZE : " + value[0]);
    }

    eglContext =
        egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
    // Context and surface failures throw, while eglInitialize and eglMakeCurrent failures only log
    // and return.
    if (eglContext == EGL10.EGL_NO_CONTEXT) {
      Debug.err("glContext == EGL10.EGL_NO_CONTEXT");
      throw new RuntimeException();
    }

    eglSurface =
        egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
    if (eglSurface == EGL10.EGL_NO_SURFACE) {
      Debug.err("glSurface == EGL10.EGL_NO_SURFACE");
      throw new RuntimeException();
    }

    // GLのコンテキスト
    gl10 = (GL10)eglContext.getGL();

    // 現在のGL
    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      Debug.err("!eglMakeCurrent");
      return;
    }
    
    int[] maxClipPlanes = new int[1];
    // NOTE: 最大クリッププレーンを取得する。
    GLES11.glGetIntegerv(GLES11.GL_MAX_CLIP_PLANES, maxClipPlanes, 0);
    Debug.detail("GL_MAX_CLIP_PLANES=%d", maxClipPlanes[0]);
    
    Debug.log("CustomView initializeGL END");
  }
  /**
   * ピンチジェスチャー検出のための拡張
   */
  private ScaleGestureDetector scaleDetector;
  @Override
  public boolean onScale(ScaleGestureDetector sgd) {
    // getScaleFactor is the change since the previous scale event, not since the gesture began.
    renderer.gestureScale(sgd.getScaleFactor());
    return true;
  }
  @Override
  public boolean onScaleBegin(ScaleGestureDetector sgd) {
    renderer.gestureBegin();
    return true;
  }
  @Override
  public void onScaleEnd(ScaleGestureDetector sgd) {
    renderer.gestureEnd();
  }

  // NOTE: マルチタッチ
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    
    boolean ret = true;
    // ピンチジェスチャー検出
    try {
      // Detector exceptions are printed and swallowed so that the touch routing below still runs.
      scaleDetector.onTouchEvent(e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // The whole action is compared, and a MOVE carries no pointer index, so the position of every
    // active pointer is reported.
    if (e.getAction() == MotionEvent.ACTION_MOVE) { // ACTION_DOWN は 0x00 なので後回し
      int pointerCount = e.getPointerCount();
      for (int i = 0; i < pointerCount; i++) {
        // Android pointer ids start at 0; the renderer receives them shifted to start at 1.
        int id = e.getPointerId(i) + 1; // 0スタート
        renderer.touchesMoved(id, (int) e.getX(i), (int) e.getY(i));
      }
      ret = pointerCount > 0;
    } else {
      // Pulls the pointer index out of the action bits; for example, ACTION_POINTER_2_DOWN (0x105)
      // gives (0x105 & 0xff00) >> 8 = 1.
      int index = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      int id = e.getPointerId(index) + 1; // 0スタート
      // The switch tests the full action, pointer bits included, so a down or up for a third or
      // later pointer falls to default and the event is reported as unhandled.
      switch (e.getAction()) {
      // シングルタッチ
      case MotionEvent.ACTION_DOWN: // 0x00
      // マルチタッチ
      case MotionEvent.ACTION_POINTER_1_DOWN:// 0x05
      // マルチタッチ
      case MotionEvent.ACTION_POINTER_2_DOWN:// 0x105
        renderer.touchesBegan(id, (int) e.getX(index), (int) e.getY(index));
        break;
      // シングルタッチ
      case MotionEvent.ACTION_CANCEL: // 0x03
      case MotionEvent.ACTION_UP: // 0x01
      // マルチタッチ
      case MotionEvent.ACTION_POINTER_1_UP: // 0x06
      // マルチタッチ
      case MotionEvent.ACTION_POINTER_2_UP: // 0x106
        renderer.touchesEnded(id, (int) e.getX(index), (int) e.getY(index));
        break;
      default:
        ret = false;
      }
    }
    
    return ret;
  }



  public void pauseGL() {
    Debug.log("pauseGL()");
    if (eglSurface != null) {
      // The context is kept but the surface is unbound before it is destroyed, so resumeGL can
      // attach a new surface to the same context.
      egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
      egl.eglDestroySurface(eglDisplay, eglSurface);
      eglSurface = null;
    }
  }

  /**
   * OpenGlを復帰させる。
   */
  public void resumeGL() {
		Debug.log("resumeGL()");
		
		// Skipped while the loop runs or a surface still exists; the surface is rebuilt from the
		// holder saved in surfaceChanged.
		if(!running && eglSurface == null){
	    eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
	    egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		}
		
	}

  /**
   * メインループを回します。
   * メインループが起動済みのときは、何もせずスルーします。
   */
  public void runMainLoop() {
    Debug.detail("メインループ回します");
    if (running) {
      Debug.detail("既にメインループは回っています。CustomView#runMainLoop()");
      return;
    }

    // Set before posting, so a second call made before the first frame is ignored.
    running = true;
    if (RooneyJActivity.isShowingDialog()) {
      Debug.log("ダイアログ表示中です。ダイアログ消します");
      RooneyJActivity.dismissDialog();
    }
    
    // The first pass is posted 30 ms later on the Handler created with the view, so the loop runs
    // on that thread.
    handler.postDelayed(new MainLoopRunnable(this), 30);
  }
  /**
   * アプリケーションをスリープ状態にします。
   */
  public void sleep() {
    // This does not stop a loop that is already running; it only keeps surfaceChanged from
    // starting one.
    this.sleeping = true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Debug.log("CustomView surfaceChanged");

    // A null gl10 means GL was never initialized or was torn down; otherwise only the surface is
    // rebuilt.
    if (CustomView.gl10 == null) {
      // 初回起動時

      Debug.detail("=== Call CustomView#initializeGL (at surfaceChanged)");
      CustomView.holder = holder;
      initializeGL();

      // OpenGL処理の初期化
      boolean storageUnavailable = !RooneyJActivity.isAvailableExternalStorage();
      // The renderer gets 1 when external storage is unavailable and 0 otherwise.
      renderer.nativeInitialize(storageUnavailable?1:0);

      // The GL renderer string can only be read here, after initializeGL has made the context
      // current.
      DeviceInfo.setVariousSwitchFromRenderer(GLES11.glGetString(GLES11.GL_RENDERER));

    } else {
      // 復帰時

      CustomView.holder = holder;
      resumeGL();

    }
    
    if (sleeping) {
      Debug.detail("スリープ中なのでメインループ回しません");
    } else {
      Debug.detail("スリープ中ではありません。");
      runMainLoop();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Debug.log("CustomView surfaceCreated");
    // Stored before surfaceChanged so the holder is ready whichever path that method takes.
    CustomView.holder = holder;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Debug.log("CustomView surfaceDestoryed");
    // The loop is stopped first so that doTask does not draw into the surface that pauseGL is
    // about to destroy.
    running = false;
    pauseGL();
  }

  /**
   * バッファを書き換えます。
   */
  public void swapBuffers() {
    if (eglSurface != null) {
      // Does nothing once pauseGL or finalizeGL has cleared the surface.
      egl.eglSwapBuffers(eglDisplay, eglSurface);
    }
  }

  /**
   * タスクマネージャーのループ内でタスクをこなします。
   */
  public void doTask(int cnt) {

    // When not running, only the sound repeat check below happens.
    if (running) {
      renderer.doTask(cnt);

      // FPSカウント
      frameCount++;

      // 0 ~ 231 loop
      frameIndex++;
      if (frameIndex > 231)
        frameIndex = 0;

      // After more than 1000 ms since the last reset, fps takes the frames counted in that window;
      // for example, 31 frames over 1010 ms gives 31. lastFpsTime starts at 0, so the very first
      // frame sets fps to 1.
      if (1000L < System.currentTimeMillis() - lastFpsTime) {
        fps = frameCount;
        frameCount = 0;
        lastFpsTime = System.currentTimeMillis();
      }

      // ネイティブの描画は上のが終わってからが良い
      if (cnt == 0) swapBuffers();
    }

    // Runs on every call, even while the main loop is stopped.
    SoundManager.repeatcheck();
  }

}
