/*
 * Decoded response: echoed sequence id and payload bytes.
 */
package com.qq.navi.file.test;

public class EchoResponse {
	public int seqid;
	public byte[] data;
	public String fileName = "e:/data";
}
