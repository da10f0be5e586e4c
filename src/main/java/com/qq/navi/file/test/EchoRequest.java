/*
 * Plain request holder: sequence id plus payload bytes.
 */
package com.qq.navi.file.test;

public class EchoRequest {
	public int seqid;
	public byte[] data;
}
