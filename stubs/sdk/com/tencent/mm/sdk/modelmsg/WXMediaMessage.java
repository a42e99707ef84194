// Stand-in for the WeChat open SDK's WXMediaMessage (com.tencent.mm.sdk.modelmsg), fields the app sets.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
