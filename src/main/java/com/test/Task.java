package com.test;

/**
 * 完了した通信の結果. GLRendererが次のフレームでNative側へ渡す.
 */
public class Task {
	/** レスポンスボディ. nullにはしない */
	byte[] data = new byte[0];
	/** 任意のタグ付け */
	int sender;
	/** 0: 成功(200), それ以外: HTTPステータス, -1: 応答なし */
	int error;
}
