/*
 * Periodic LAN discovery of cameras over UDP broadcast. init builds a fixed 27-byte request tagged
 * "MO_I" and a broadcast socket, and it must succeed before the task is scheduled, because run
 * uses the socket, packet and buffer it creates. Each run sends the request, then parses replies
 * until the socket times out, keeps the latest record per device id and reports it to Ipcamera
 * with code 0. Every fifth run also reports devices silent for 20 seconds or more with code 1 and
 * drops them.
 */
package com.dorvivel.camlib;

import com.dorvivel.log.MyLog;
import com.dorvivel.utils.CamUtils;
import com.misc.LibcMisc;
import com.misc.NetMisc;
import com.rendalor.CalromexDelegate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * task to search net camera.It is a daemon task
 * 
 */
public class CameraSearchTask extends TimerTask
{
	/**
	 * 23 bytes: the reply header length, which is also the offset where the device id starts.
	 */
	private static final int BASE_FIX_HEAD_LEGNTH = 4 + 4 + 15;	// Same as the define on device
	private static final int ID_SEGMENT_FIX_LENGTH = 13;
	private static final int NAME_SEGMENT_FIX_LENGTH = 21;
	private static final int MJPEG_MSG_LEN = 4 + 4 + 15 + 4;
	private static final int P2P_SEGMENT_FIX_LEGNTH = 1 + 33;
	private static final int MIN_MSG_LEN = 41;
	private static final int CONTENT_LENGTH_SEGMENT_INDEX = 15; // 4 + 4 + 4 + 3

	private static final int	PORT = 10000;
	/**
	 * Defaults to the limited broadcast address; the camera.search.address system property can
	 * point searches elsewhere, such as a subnet broadcast.
	 */
	private static final String	BROADCAST_ADDRESS = System.getProperty("camera.search.address", "255.255.255.255");
	private static final int	RECEIVE_BUF_LEN	= 256;
	private static final int	CHECK_TIMES	= 5;
	private static final int	MAX_TIMES	= 20;//if not searched within MAX_TIMES seconds,trigger timeout action 
	private static final String	TAG = "CameraSearchTask";

	/**
	 * One receive buffer is reused for every reply, so each reply is fully parsed before the next
	 * receive overwrites it.
	 */
	byte	searchResultBuf[];

	/**
	 * Receive timeout in milliseconds: a run keeps listening until this long passes with no reply.
	 */
	private int			mTimeout				= 5000;
	private int			searchCont				= 0;
	InetAddress	adress					= null;
	DatagramPacket		searchPacket			= null;
	DatagramSocket		searchBroadcast			= null;
	/**
	 * Ids seen in the current run only, cleared at its start, so a device answering twice in one
	 * run is handled once.
	 */
	private List<String> id_list = new ArrayList<String>();
	/**
	 * Latest record per id across runs; the stale check relies on each entry's searched_time being
	 * renewed when the device replies again.
	 */
	private List<CamSearchedInfo> camSearchedInfoList = new ArrayList<CamSearchedInfo>();

	public static CalromexDelegate delegate;
	/*
	 * Camera search task
	 */
	public CameraSearchTask(int timeout)
	{
		mTimeout = timeout;
	}
	
	/**
	 * 搜索线程入口
	 */
	@Override
	public void run()
	{
		//初始化搜索设备id列表
		id_list.clear();
		searchCont++;

		// send out packet
		try
		{
			searchBroadcast.send(searchPacket);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		
		// add to receive packet
		while (true)
		{
			DatagramPacket	searchResultPacket	= new DatagramPacket(searchResultBuf, searchResultBuf.length);

			try
			{
				searchBroadcast.receive(searchResultPacket);// blocking until the socket timeout expires
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (searchCont == CHECK_TIMES) // check original net adress whether be changed.
				{
					MyLog.i(TAG,"connect debug searchCont == CHECK_TIMES");
					searchCont = 0;
					handlerCameraNetChage();
				}
				
				// Every run leaves the loop here, whether by timeout or because cancel closed the
				// socket.
				break;
			}
			
			int received = searchResultPacket.getLength();
			//设备返回协议包小于固定头长度肯定不完整，将会被丢弃
			if(received < BASE_FIX_HEAD_LEGNTH )
				continue;
			try
			{
				String checkMagicHeaderStr = new String(searchResultBuf,0, 4, "UTF-8");
				//设备返回协议包magic_header不为“MO_I”将会被丢弃
				if(!checkMagicHeaderStr.equals("MO_I")) 
					continue;

				int segLen = LibcMisc.get_int((searchResultBuf), CONTENT_LENGTH_SEGMENT_INDEX);
				if(received < BASE_FIX_HEAD_LEGNTH + segLen) //设备返回协议包小于头长度加内容长度就丢弃
					continue;
				String idStr = new String(searchResultBuf, BASE_FIX_HEAD_LEGNTH, ID_SEGMENT_FIX_LENGTH,"UTF-8");
				if(idStr.indexOf(0) != -1)
					idStr = idStr.substring(0, idStr.indexOf(0));
				
				//id list里没有该ID时将id存入id list，并将该设备存入搜索列表
				if (!id_list.contains(idStr))
				{
					id_list.add(idStr);
					// getHostName may do a reverse DNS lookup, which can block this loop.
					String ipStr = searchResultPacket.getAddress().getHostName();
					CamSearchedInfo camSearchedInfo = makeCamSearchedInfo(ipStr, searchResultBuf, received);
					
					addToCameraSearchList(camSearchedInfo);// add searched cam into list
					handle_camera_searched(camSearchedInfo);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	/*
	 * 判断原有设备是否搜索到
	 */
	private void handlerCameraNetChage()
	{
		// Example: a device stamped at 100 and checked at 125 has been silent 25 seconds, at least
		// MAX_TIMES, so it is reported with code 1 and removed; one stamped at 110 stays.
		long currentTime = CamUtils.timeInSeconds();
		Iterator<CamSearchedInfo> it = camSearchedInfoList.iterator();
		if (it != null)
		{
			while (it.hasNext())
			{
				CamSearchedInfo tmpInfo = it.next();
				if (tmpInfo == null || tmpInfo.searched_time == 0)
					continue;
				if (currentTime - tmpInfo.searched_time >= MAX_TIMES)// 设备重来没搜索到,超过时间
				{
					Ipcamera.searchResultCallback(1, tmpInfo);			
					it.remove();
				}
			}
		}
	}

	/*
	 * 将搜索到的设备保存到搜索列表
	 */
	private void addToCameraSearchList(CamSearchedInfo info)
	{
		String id = info.id;// change ip is this situation can detect the reconnection
		if (id != null)
		{
			// Any older entry with the same id is removed first, so the list keeps one current
			// record per device, even after its address changes.
			Iterator<CamSearchedInfo> it = camSearchedInfoList.iterator();
			if (it != null)
			{
				while (it.hasNext())
				{
					CamSearchedInfo tmpInfo = it.next();
					if (tmpInfo != null)
					{
						String tmpId = tmpInfo.id;
						if (id.equals(tmpId))
							it.remove();
					}
				}
			}
		}
		
		camSearchedInfoList.add(info);
	}

	public int init()
	{
		int ret = 0;
		byte reserved[] = {(byte)-76,(byte)-102,0x70,0x4d,0};
		byte[] searchReqMsg = new byte[MJPEG_MSG_LEN];
		LibcMisc.memset(searchReqMsg, 0, MJPEG_MSG_LEN);
		byte magicHeader[] = {0x4D, 0x4F, 0x5F, 0x49};// 首部 "MO_I"
		System.arraycopy(magicHeader, 0, searchReqMsg, 0, magicHeader.length);
		searchReqMsg[4] = 0;
		// Request layout: magic at 0-3, content length 4 at offset 15 and 1 in the last byte,
		// offset 26; all other bytes stay 0.
		searchReqMsg[CONTENT_LENGTH_SEGMENT_INDEX] = 4;
		searchReqMsg[26] = 1;
		searchResultBuf = new byte[RECEIVE_BUF_LEN];

		try
		{
			searchBroadcast = new DatagramSocket();
			searchBroadcast.setSoTimeout(mTimeout);
			searchBroadcast.setBroadcast(true);
			adress = InetAddress.getByName(BROADCAST_ADDRESS);// 广播地址
			searchPacket = new DatagramPacket(searchReqMsg, searchReqMsg.length, adress, PORT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}

	@Override
	public boolean cancel()
	{
		// Closing the socket makes a receive blocked in run throw, so a run in progress ends
		// promptly; always returns true.
		super.cancel();
		if (searchBroadcast != null)
			searchBroadcast.close();
		return true;
	}
	
	private void handle_camera_searched(CamSearchedInfo camInfo)
	{
		Ipcamera.searchResultCallback(0, camInfo);
	}

	private CamSearchedInfo makeCamSearchedInfo(String ip, byte[] recv_message, int received)
	{
		CamSearchedInfo info = new CamSearchedInfo();
		info.searched_time = CamUtils.timeInSeconds();
		// Reply layout from offset 23: id 13 bytes, name 21 bytes, then 4-byte slots for ip,
		// netmask, gateway, dns1, one skipped slot, firmware and web version, a 2-byte port at 85
		// and one skipped byte, so P2P data starts at 88.
		int offset = BASE_FIX_HEAD_LEGNTH;
		String temp;
		try
		{
			temp = new String(recv_message, offset, ID_SEGMENT_FIX_LENGTH, "UTF-8");
			if (temp != null && temp.indexOf(0) != -1)
				temp = temp.substring(0, temp.indexOf(0));
			info.id = temp;
			offset += ID_SEGMENT_FIX_LENGTH;
			
			temp = new String(recv_message, offset, NAME_SEGMENT_FIX_LENGTH, "UTF-8");
			if (temp != null && temp.indexOf(0) != -1)
				temp = temp.substring(0, temp.indexOf(0));
			info.name = temp;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// On an encoding failure, id and name become empty, but the fields after them are
			// still parsed.
			info.id = "";
			info.name = "";
		}
		
		offset += NAME_SEGMENT_FIX_LENGTH;
		info.ip = temp = LibcMisc.get_string(recv_message, offset);
		info.currect_ip = temp;

		offset += 4;
		info.currect_netmask = LibcMisc.get_string(recv_message, offset);
		offset += 4;
		info.gateway = LibcMisc.get_string(recv_message, offset);
		offset += 4;
		info.dns1 = LibcMisc.get_string(recv_message, offset);
		offset += 4;
		offset += 4;
		info.firmware_version = LibcMisc.get_string(recv_message, offset);
		offset += 4;
		info.web_version = LibcMisc.get_string(recv_message, offset);
		offset += 4;
		short val_s = LibcMisc.get_short(recv_message, offset);
		val_s = NetMisc.ntohs(val_s);
		// Masking gives the unsigned port; for example, a short of -1 becomes 65535 rather than a
		// negative value.
		info.port = 0xFFFF & val_s;
		// P2P data needs 34 bytes from offset 88, so the reply must be at least 122 bytes; shorter
		// replies leave p2pId null and both flags 0.
		offset += 2 + 1;
		//如果有P2P id放到p2p里
		if(received - offset >= P2P_SEGMENT_FIX_LEGNTH )
		{
			// ppcn_enabled and id_type are both taken from the single flag byte
			info.ppcn_enabled = recv_message[offset];
			info.id_type = recv_message[offset++];
			String p2pIdStr = "";
			try
			{
				// The P2P id fills 33 bytes after the flag byte and is cut at its first NUL.
				p2pIdStr = new String(recv_message, offset, 33, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			if (p2pIdStr.indexOf(0) != -1)
	        {
				p2pIdStr = p2pIdStr.substring(0, p2pIdStr.indexOf(0));
	        }
			info.p2pId = p2pIdStr;
		}	
		MyLog.i(TAG, info.toString());
		return info;
	}
}
