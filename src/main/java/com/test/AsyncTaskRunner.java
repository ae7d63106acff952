/*
 * Starts network requests and bitmap loads on background threads, and holds the static lists
 * shared with the task manager. Each GET gets a new thread at once. POSTs are serialized by the
 * connecting flag: while it is set, new posts wait in requestQueue, and the caller later drains
 * them one at a time through nextConnectPost. Bitmap loads take two steps: putLoadBitmapAsync
 * queues a task, and startLoadBitmapAsync runs one on its own thread. The done lists are
 * package-visible synchronized lists handed out to callers.
 */
package com.test;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * リクエストコネクトタスク
 *        
 */
public class AsyncTaskRunner {
  /** 接続中か */
  static boolean connecting = false;
  /** 最後に接続したURL */
  private static String lastUrl;
  /**
   * POSTs deferred while another POST is in flight, oldest first; read by getNextConnectPostSender
   * and nextConnectPost.
   */
  private static List<RequestConnectTask> requestQueue = Collections.synchronizedList(new LinkedList<RequestConnectTask>());
  /** コネクトタスクリクエストが完了したタスクのリスト */
  static List<Task> doneConnectTasks = Collections.synchronizedList(new LinkedList<Task>());
  /**
   * Bitmap tasks queued by putLoadBitmapAsync and not yet started; handed out through
   * getBitmapTaskList.
   */
  private static List<AsyncBitmapTask> bitmapTasks = Collections.synchronizedList(new LinkedList<AsyncBitmapTask>());
  /** ビットマップタスク完了リスト */
  static List<AsyncBitmapTask> doneBitmapTasks = Collections.synchronizedList(new LinkedList<AsyncBitmapTask>());
  
  
  /**
   * スレッドを建てて非同期で通信を行います。
   * @param url URL
   * @param sender 任意のタグ付け
   */
  public static void connectGet(String url, int sender) {
    Debug.log("connectGet:url:%s", url);
    
    new Thread(new ConnectGetRunnable(sender, url)).start();
  }
  
  /**
   * サーバーにPost通信を行います。
   * @param url url
   * @param param POSTで送信するパラメータ
   * @param sender 任意のタグ付け
   */
  public static void connectPost(String url, String param, int sender) {
    // Only one POST runs at a time: while connecting is true the request is stored instead of
    // started, and lastUrl keeps naming the one in flight.
    if (connecting) {
      Debug.warning("<> 通信中です。_lastUrl:[%s]", lastUrl);
      Debug.warning("<>   通信予約: url:[%s] param:[%s], sender:%d", url, param, sender);
      requestQueue.add(new RequestConnectTask(url,param,sender));
    } else {
      Debug.log("connectPost:url:%s", url);
      connecting = true;
      lastUrl = url;
      new Thread(new ConnectPostRunnable(url, param, sender)).start();
    }
  }
  
  /**
   * Lets the caller check first, since getNextConnectPostSender and nextConnectPost both throw on
   * an empty queue.
   */
  public static boolean existsRequestConnectTask() {
    return !requestQueue.isEmpty();
  }
  
  /**
   * ビットマップタスクリストを取得します。
   * タスクマネージャが呼び出すメソッドです。
   * @return  リスト
   */
  public static List<AsyncBitmapTask> getBitmapTaskList() {
    return bitmapTasks;
  }
  
  /**
   * ビットマップタスクが完了したリストを返します。
   * @return リスト
   */
  public static List<AsyncBitmapTask> getDoneBitmapTaskList() {
    return doneBitmapTasks;
  }
  
  /**
   * コネクションタスクが完了したリストを返します。
   * @return リスト
   */
  public static List<Task> getDoneConnectTaskList() {
    return doneConnectTasks;
  }
  
  public static int getNextConnectPostSender() {
    if (requestQueue.isEmpty()) {Debug.err("タスクリストが空です");throw new RuntimeException();}
    // Peeks at the oldest queued request without removing it.
    return requestQueue.get(0).sender;
  }

  /**
   * 現在、通信中かどうかを返します。
   * @return
   */
  public static boolean isConnecting() {
    return connecting;
  }
  
  public static void nextConnectPost() {
    if (requestQueue.isEmpty()) {Debug.err("通信予約リストが空です。");throw new RuntimeException();}
    // Removes the oldest request and resubmits it. If connecting is still true, connectPost puts
    // it back at the end of the queue, so this should only be called once the previous post has
    // finished.
    RequestConnectTask cct = requestQueue.remove(0);
    connectPost(cct.url, cct.param, cct.sender);
  }
  
  /**
   * キューに非同期で画像を読み込む予約をします。
   * キューに追加されたBitmapTaskを実行する際は startLoadBitmapAsyncを呼び出してください
   */
  public static void putLoadBitmapAsync(int imageId, String path, float scale, boolean horo, int sender) {
    AsyncBitmapTask bt = new AsyncBitmapTask();
    bt.imageId = imageId;
    bt.path = path;
    bt.scale = scale;
    bt.horo = horo;
    bt.sender = sender;
    // Nothing starts here; the task waits in bitmapTasks until it is passed to
    // startLoadBitmapAsync.
    bitmapTasks.add(bt);
  }
  /**
   * ビットマップタスクを別スレッドで読み込みます。
   */
  public static void startLoadBitmapAsync(AsyncBitmapTask task) {
    Debug.log("loadBitmapAsync path:[%s], sender:%d", task.path, task.sender);
    // Each call starts its own thread, so this class puts no limit on concurrent loads.
    new Thread(new BitmapLoadRunnable(task)).start();
  }

}
