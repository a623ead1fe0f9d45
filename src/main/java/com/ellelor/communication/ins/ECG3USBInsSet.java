/*
 * Drives a USB-connected ECG recorder. It answers the device's verification challenge and reads
 * the device's identity block. It then downloads each stored recording as a mark file (type 0x0B)
 * followed by a data file (type 0x0A), in windows of up to 100 packets of 2048 bytes. Every
 * decoded reply comes back through haveNewData, which cancels the pending timeout and advances
 * this state machine. Once both files of a recording are saved the device is told to delete them,
 * and its Device_status reply queues the recording's start-time name and asks for the next one. A
 * worker thread drains that queue through offline analysis, writes XML and binary result files
 * beside the raw files, and reports progress and results through the instruction callback as JSON
 * strings.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ellelor.communication.offline.OfflineFileInfo;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOffline;
import com.ellelor.communication.base.protocol.ECGUSBCommProtocol;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.DateUtils;
import com.ellelor.communication.utils.FileUtils;
import com.ellelor.communication.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Registered with the protocol object as its data callback, so each reply from the device is
 * routed into haveNewData on whatever thread the protocol delivers it.
 */
public class ECG3USBInsSet extends IdentifyIns implements NewDataCallback
{
	private Context context = null;
	/**
	 * Directory "ECGUSB" under the app's files directory; downloads, analysis outputs and spliced
	 * files are all written here.
	 */
	private File ecgDir = null;
	private String _mac = "";
	private String _device = "";
	private String _username = "";

	private BaseComm _comm = null;
	private InsCallback _callback = null;
	private BaseCommCallback _commCallback = null;
	private ECGUSBCommProtocol _protocol;

	/**
	 * Set from the first byte of the file-info reply; when true, startSyncDataByFileName asks the
	 * device for another recording instead of treating the current one as the last.
	 */
	private boolean hasOfflineData = false;
	private long totalMem = 0;
	private long leftMem = 0;
	/**
	 * Used as the number of bytes in each big-endian length field of the file-info reply, not as a
	 * count of recordings.
	 */
	private int fileCount = 0;
	private long aFileLength = 0;
	private long bFileLength = 0;
	/**
	 * Blocks syncData from sending a second file-info request; set by askFileInfo, cleared by
	 * Device_status and reset.
	 */
	private boolean syncing = false;
	/**
	 * Start time of the current recording as yyyyMMddHHmmss, taken from the first mark packet; it
	 * keys fileWeights, both queues, the persisted list and the on-disk names.
	 */
	private String fileName = "";
	/**
	 * Index of the first packet in the window currently requested from the device.
	 */
	private long packetOffset = 0;
	private long totalPackets = 0;
	/**
	 * Used bytes of the device card, captured only on the first file-info reply of a sync so that
	 * every recording's weight shares one denominator.
	 */
	private long usedStorage = 0;
	private JSONArray offlineDataArray = null;
	/**
	 * Set only once the device reports it has no further recordings; until then an empty queue
	 * does not end the sync.
	 */
	private boolean hasValidData = false;

	/**
	 * 11 equals 0x0B, so before any transfer getFileName points at the mark file.
	 */
	private byte fileType = 11;
	/**
	 * Accumulated percentage: each packet adds cache, and each analysed recording adds its weight
	 * again.
	 */
	private float progress = 0.0f;
	/**
	 * 4,098,048 is 4,096,000 plus 2048, so the buffer can take one more full 2048-byte payload
	 * after reaching the flush threshold in storeData.
	 */
	private byte[] dataBuffer = new byte[4098048];
	private int bufferLength = 0;
	/**
	 * Index the next data packet must carry; it also counts the packets received for the current
	 * file.
	 */
	private long lastPacketIndex = 0;
	/**
	 * Timer for delete and format only; reply timeouts go through scheduleTimeout instead.
	 */
	private Timer timeoutTimer = null;
	private TimerTask timeoutTask = null;

	/**
	 * Progress weight per recording name, written while its packets arrive; filterData(boolean)
	 * skips live names that have no entry here.
	 */
	private LinkedHashMap<String, Float> fileWeights = new LinkedHashMap<String, Float>();
	/**
	 * Names waiting for analysis; offered by the download path and polled by the worker thread.
	 */
	private LinkedBlockingQueue<String> pendingFiles = new LinkedBlockingQueue<String>();
	/**
	 * Every name queued since the last reset, used to reject a second queueing of the same
	 * recording.
	 */
	private LinkedBlockingQueue<String> syncedFiles = new LinkedBlockingQueue<String>();
	private ECGOffline offline = null;
	/**
	 * Static, so all instances share one worker; a new one is started only when the previous one
	 * is no longer alive.
	 */
	private static Thread syncThread;
	private String filePath = "";
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	Gson gson;
	/**
	 * Names persisted as JSON under "ECG_Cache_Name_List"; getCacheData rebuilds the analysis
	 * queue from it.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Serial number from the identity reply; it names the SharedPreferences file
	 * "ECG_Cache_<serial>".
	 */
	private String mac = "";
	/**
	 * Percentage added per received packet; see its derivation in the ReceiveFileInfo_Success
	 * branch.
	 */
	private float cache = 0;
	/**
	 * Starts at -1 so a first progress of 0 is still reported.
	 */
	private int lastProgress = -1;
	
	/**
	 * aPackets is derived from the mark-file length and bPackets from the data-file length; only
	 * their sum is used.
	 */
	long aPackets = 0;
	long bPackets = 0;

	/**
	 * Maps reply command codes to names; CRC_ERROR carries -1, which no unsigned byte code can
	 * equal.
	 */
	private enum Command
	{
		Unknown(0x00), Verification_Feedback(0xFB), Verification_Success(0xFD), Verification_Failed(
				0xFE), GetIDPS_Success(0xB0), AskFileInfo_Success(0xB1), ReceiveFileInfo_Success(
				0xB2), ReceiveData(0xB3), ReceiveError(0xB4), DeleteFile_ACK(0xB5), Device_status(
				0xB7), Format_ACK(0xB8), CRC_ERROR(-1);

		int code;

		Command(int code)
		{
			this.code = code;
		}

		/**
		 * Linear search; any code without a member maps to Unknown, which haveNewData passes on to
		 * onDeviceData through its default branch.
		 */
		static Command fromCode(int code)
		{
			for (Command cmd : Command.values())
			{
				if (cmd.code == code)
					return cmd;
			}
			return Unknown;
		}

		/**
		 * Prints, for example, ReceiveData(0xB3).
		 */
		public String toString()
		{
			return String.format("%s(0x%02X)", name(), code);
		}
	}

	/**
	 * Binds a new protocol object to the link with this instance as its callback and ensures the
	 * ECGUSB directory exists; preferences are not created here, only after the identity reply
	 * arrives.
	 */
	public ECG3USBInsSet(final String username, final BaseComm comm, Context context, String mac,
			String device, BaseCommCallback commCallback, InsCallback insCallback)
	{
		
		this._username = username;
		this._comm = comm;
		this._protocol = new ECGUSBCommProtocol(comm, this);
		this.context = context;
		this._mac = mac;
		this._device = device;
		this._callback = insCallback;
		this._commCallback = commCallback;
		offline = new ECGOffline();
		super.initWithReceiver(insCallback, mac, device, comm, _protocol, this.context);
		
		FileUtils.isFileExist(this.context.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB");
		if (ecgDir == null)
			ecgDir = new File(this.context.getFilesDir().getAbsolutePath() + File.separator
					+ "ECGUSB");

		if (!ecgDir.exists())
			ecgDir.mkdir();

		// The path keeps a trailing separator so getCacheData and spliceWithFileNames can append
		// file names directly.
		if (filePath == null || filePath.isEmpty())
			filePath = this.context.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB"
					+ File.separator;
		gson = new Gson();
	}

	/**
	 * Unboxing a missing entry would throw, so callers must only pass names that received a weight
	 * during download.
	 */
	private float getWeightWithFileName(String fileName)
	{
		return fileWeights.get(fileName);
	}

	/**
	 * Clears the length and memory counters before the request because the reply handler adds into
	 * aFileLength and bFileLength; waits 4 s for ReceiveFileInfo_Success.
	 */
	private void askFileInfo()
	{
		syncing = true;
		aFileLength = 0;
		bFileLength = 0;
		hasOfflineData = false;
		totalMem = 0;
		leftMem = 0;
		fileCount = 0;
		Log.p("ECG3USBInsSet", Log.Level.INFO, "askFileInfo");
		byte[] data = { (byte) 0xAB, (byte) 0xB1 };
		_protocol.packageData(_mac, data);
		scheduleTimeout(Command.AskFileInfo_Success.code, 4000,
				new int[] { Command.ReceiveFileInfo_Success.code });
	}

	/**
	 * Resets window, buffer and index state for a new file and derives the packet count by
	 * rounding up, e.g. a 4100-byte length gives 4100 / 2048 = 2 with remainder 4, so 3 packets.
	 */
	private void prepareTransmitData(byte fType)
	{
		fileType = fType;
		packetOffset = 0;
		bufferLength = 0;
		lastPacketIndex = 0;

		if (fType == 0x0B)
		{
			if (bFileLength % 2048 == 0)
			{
				totalPackets = bFileLength / 2048;
			}
			else
			{
				totalPackets = bFileLength / 2048 + 1;
			}
		}
		else if (fType == 0x0A)
		{
			if (aFileLength % 2048 == 0)
			{
				totalPackets = aFileLength / 2048;
			}
			else
			{
				totalPackets = aFileLength / 2048 + 1;
			}
		}
	}

	/**
	 * Packs the start packet, the number of packets and flags as 16-bit big-endian pairs after the
	 * two command bytes; values above 65535 keep only their low 16 bits.
	 */
	private void transmitData(byte fType, long pOffset, long sectionLength, long flags)
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "askData", fType, pOffset,
				sectionLength, flags);
		byte[] packet = new byte[9];
		packet[0] = (byte) 0xAB;
		packet[1] = (byte) 0xB3;
		packet[2] = fType;
		packet[3] = (byte) (pOffset >> 8 & 0xff);
		packet[4] = (byte) (pOffset & 0xff);
		packet[5] = (byte) (sectionLength >> 8 & 0xff);
		packet[6] = (byte) (sectionLength & 0xff);
		packet[7] = (byte) (flags >> 8 & 0xff);
		packet[8] = (byte) (flags & 0xff);
		_protocol.packageData(_mac, packet);
		// Each window request re-arms a 4 s wait for ReceiveData.
		scheduleTimeout(Command.ReceiveData.code, 4000, new int[] { Command.ReceiveData.code });
	}

	// 用于通知更新下载进度
	private void transmitProgress(float p)
	{
		// Only an increase of the whole-number part is reported, so many packets inside the same
		// percent produce one notification.
		int intProgress = (int) p;
		if (intProgress > lastProgress)
		{
			lastProgress = intProgress;
			// lastProgress is raised even above 100, so later values up to that level are
			// suppressed as well.
			if (lastProgress > 100)
				return;
			JSONObject action = new JSONObject();
			try
			{
				action.put("offline_data_sync_progress", lastProgress);
				action.put("offline_data_sync_finish", false);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			_callback.onNotify(_mac, _device, "action_sync_offline_data", action.toString());
		}
	}

	/**
	 * Three-byte control frame; haveNewData sends code 1 after a ReceiveError reply.
	 */
	private void transmitControl(int code)
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "transmitControl");
		byte[] packet = new byte[3];
		packet[0] = (byte) 0xAB;
		packet[1] = (byte) 0xB6;
		packet[2] = (byte) (code & 0xFF);
		_protocol.packageData(_mac, packet);
	}

	private void reportError(int key, String error, String msg)
	{
		try
		{
			// Reporting failures are swallowed so they cannot interrupt the device exchange.
			CloudService.getInstance().report(_mac, _device, "" + key, error, msg);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startOperationTimer(final long timeout)
	{
		// Any earlier operation timer is cancelled first, so only one delete or format deadline is
		// live.
		cancel();
		timeoutTimer = new Timer();
		timeoutTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The action is chosen by exact timeout value: 10 s is the delete deadline and 120
				// s the format deadline; any other value schedules a task that does nothing.
				if (timeout == 10 * 1000)
				{
					// No delete confirmation in time: sync continues as if the delete had
					// succeeded, queueing the current recording.
					startSyncDataByFileName(false);
					reportError(2001, "delete", "timeout");
				}
				else if (timeout == 120 * 1000)
				{
					// A format that never reports back is surfaced as connection state 2.
					_commCallback.onConnectionStateChange(_mac, _device, 2, 0, null);
					reportError(2001, "format", "timeout");
				}
			}
		};
		try
		{
			timeoutTimer.schedule(timeoutTask, timeout);
		} catch (Exception e)
		{
		}
	}

	/**
	 * add file info to offlineDataArray
	 */
	private void addFileName(String fileName, float sampleRate, String startTime, String endTime,
			int mask)
	{
		try
		{
			if (offlineDataArray == null)
				offlineDataArray = new JSONArray();
			// Each entry records the result prefix ECGSDK_<start time>, the derived sample rate,
			// start and end times, the mask of result files written and the directory holding
			// them.
			JSONObject objFile = new JSONObject();
			objFile.put("FileName", fileName);
			objFile.put("SampleRate", Float.valueOf(sampleRate));
			objFile.put("StartTime", startTime);
			objFile.put("EndTime", endTime);
			objFile.put("offline_data_flag", mask);
			objFile.put("FilePath", filePath);
			offlineDataArray.put(objFile);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void storeData(byte[] data)
	{
		// 1024 * 4000 = 4,096,000 bytes; the check runs before appending, so the buffer is emptied
		// to disk only when a new packet arrives after the threshold.
		if (bufferLength >= 1024 * 4000)
		{
			flush();
		}
		// The first three bytes of each data packet are the file type and the 16-bit packet index;
		// only the payload after them is kept.
		System.arraycopy(data, 3, dataBuffer, bufferLength, data.length - 3);
		bufferLength += data.length - 3;
	}

	/**
	 * Analyses one downloaded recording: reads its end time and segment offsets from the mark
	 * file, runs offline analysis on the data file, writes a result file for each set the analysis
	 * reports, and appends an entry to offlineDataArray; returns false when a file is missing, the
	 * start time is empty or the analysis reports nothing.
	 */
	private boolean filterData(String aFileName, String bFileName, String filterFileStartTime,
			boolean isFromCache)
	{
		File aFile = new File(ecgDir, aFileName);
		File bFile = new File(ecgDir, bFileName);
		// Only the start time is checked here; missing files are caught by the exists test below.
		if (filterFileStartTime.isEmpty())
		{
			Log.e("ECG3USBInsSet", "Afile or Bfile or filterFileStartTime is null");
			return false;
		}

		if (aFile.exists() && bFile.exists())
		{
			try
			{
				InputStream inputBFile = new FileInputStream(bFile);
				byte[] bBytes = new byte[(int) bFile.length()];
				inputBFile.read(bBytes);
				inputBFile.close();
				// 获取endTime
				String fileEndTime = "";
				// The last seven mark bytes are the end time: a two-byte big-endian year followed
				// by month, day, hour, minute and second, formatted as yyyyMMddHHmmss.
				int year = ((bBytes[bBytes.length - 7] & 0xFF) * 256)
						+ (bBytes[bBytes.length - 6] & 0xFF);
				int MM = bBytes[bBytes.length - 5] & 0xFF;
				int dd = bBytes[bBytes.length - 4] & 0xFF;
				int hh = bBytes[bBytes.length - 3] & 0xFF;
				int mm = bBytes[bBytes.length - 2] & 0xFF;
				int ss = bBytes[bBytes.length - 1] & 0xFF;
				fileEndTime = String.format("%s%s%s%s%s%s", year + "",
						ByteBufferUtil.int2String(MM), ByteBufferUtil.int2String(dd),
						ByteBufferUtil.int2String(hh), ByteBufferUtil.int2String(mm),
						ByteBufferUtil.int2String(ss));
				// Bit values: 1 analysis result, 2 heart-rate files, 4 feature file, 8 lead-off
				// files, 16 segment-offset file; a bit is set only when its file was written.
				int multipleSegsMask = 0;
				// A mark file is a 7-byte start time, 4-byte offsets, then a 7-byte end time, so
				// more than 14 bytes means at least one offset is present.
				if (bBytes.length > 14)
				{
					File fFileSegs = new File(ecgDir, "OBData_ECGSDK_" + filterFileStartTime
							+ ".xml");
					FileOutputStream fosSegs = new FileOutputStream(fFileSegs);
					XmlPullParserFactory pullFactory;

					try
					{
						pullFactory = XmlPullParserFactory.newInstance();
						XmlSerializer serializer = pullFactory.newSerializer();
						serializer.setOutput(fosSegs, "utf-8");
						serializer.startDocument("utf-8", true);
						serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
								true);
						serializer.startTag(null, "plist");
						serializer.startTag(null, "array");

						// Reads each 4-byte big-endian offset between header and trailer; a
						// 22-byte mark file gives offsets at bytes 7 and 11, and the loop stops at
						// 15 where the trailer begins.
						for (int i = 7; i < bBytes.length - 7; i = i + 4)
						{
							long offset;
							offset = ((bBytes[i] & 0xFF) << 24)
									+ ((bBytes[i + 1] & 0xFF) << 16)
									+ ((bBytes[i + 2] & 0xFF) << 8)
									+ ((bBytes[i + 3] & 0xFF) << 0);

							serializer.startTag(null, "integer");
							serializer.text(offset + "");
							serializer.endTag(null, "integer");
						}
						serializer.endTag(null, "array");
						serializer.endTag(null, "plist");
						serializer.endDocument();
						serializer.flush();
						// 关闭输出流
						fosSegs.close();
					} catch (XmlPullParserException e)
					{
						e.printStackTrace();
					}

					// 1 << 4 is 16, the segment-offset bit.
					multipleSegsMask = 1 << 4;
				}

				InputStream inputAFile = new FileInputStream(aFile);
				int Asize = (int) aFile.length();
				byte[] bytes = new byte[Asize];
				inputAFile.read(bytes);
				inputAFile.close();

				// 算出A文件的采样率
				float sampleRate = ByteBufferUtil.getSimplingRate(filterFileStartTime,
						bytes.length / 2, fileEndTime);

				// The returned mask states which result sets the analysis produced; each branch
				// below reads one set from the analysis object.
				int mask = offline.offlineDataFiltering(bytes,
						ByteBufferUtil.getSimpleNumber(filterFileStartTime, 250.0f));

				if (mask > 0)
				{
					if ((mask & 1) != 0)// bit 0 set: analysis data available
					{
						File fFile = new File(ecgDir, "ECGAnalyseResult_ECGSDK_"
								+ filterFileStartTime + ".dat");
						// 记录下过滤结果
						FileOutputStream fos = new FileOutputStream(fFile);
						byte[] result = offline.getOfflineData();
						fos.write(result);
						fos.close();
						multipleSegsMask |= 1;
					}
					if ((mask & 2) != 0)
					{
						int[] oHR = offline.getOfflineHR();
						// Needs more than four values: one or more hourly groups plus the final
						// summary group.
						if (oHR.length > 4)
						{
							File fFileHR = new File(ecgDir, "ECGHREveryHour_ECGSDK_"
									+ filterFileStartTime + ".xml");
							FileOutputStream fosHR = new FileOutputStream(fFileHR);

							XmlPullParserFactory pullFactory;

							try
							{
								pullFactory = XmlPullParserFactory.newInstance();
								XmlSerializer serializer = pullFactory.newSerializer();
								serializer.setOutput(fosHR, "utf-8");
								serializer.startDocument("utf-8", true);
								serializer.setFeature(
										"http://xmlpull.org/v1/doc/features.html#indent-output",
										true);
								serializer.startTag(null, "plist");
								serializer.startTag(null, "array");

								// Every group of four values except the last becomes one hourly
								// entry; with 12 values, groups at 0 and 4 go here and the group
								// at 8 goes to the detail file.
								for (int i = 0; i < oHR.length - 4; i = i + 4)
								{
									serializer.startTag(null, "dict");
									serializer.startTag(null, "key");
									serializer.text("averageHeartRate");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("maxHeartRate");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 1] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("minHeartRate");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 2] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("totalPulseNum");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 3] + "");
									serializer.endTag(null, "integer");

									serializer.endTag(null, "dict");
								}

								serializer.endTag(null, "array");
								serializer.endTag(null, "plist");
								serializer.endDocument();
								serializer.flush();
								// 关闭输出流
								fosHR.close();
							} catch (XmlPullParserException e)
							{
								e.printStackTrace();
							}
							File fDetail = new File(ecgDir, "ECGDetail_ECGSDK_"
									+ filterFileStartTime + ".xml");
							FileOutputStream fosDetail = new FileOutputStream(fDetail);
							try
							{
								pullFactory = XmlPullParserFactory.newInstance();
								XmlSerializer serializer = pullFactory.newSerializer();
								serializer.setOutput(fosDetail, "utf-8");
								serializer.startDocument("utf-8", true);
								serializer.setFeature(
										"http://xmlpull.org/v1/doc/features.html#indent-output",
										true);
								serializer.startTag(null, "plist");

								serializer.startTag(null, "array");

								// Runs once, over the last four values, writing the overall
								// summary.
								for (int i = oHR.length - 4; i < oHR.length; i = i + 4)
								{
									serializer.startTag(null, "dict");
									serializer.startTag(null, "key");
									serializer.text("averageHR");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("maxHR");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 1] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("minHR");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 2] + "");
									serializer.endTag(null, "integer");

									serializer.startTag(null, "key");
									serializer.text("totalHRNum");
									serializer.endTag(null, "key");
									serializer.startTag(null, "integer");
									serializer.text(oHR[i + 3] + "");
									serializer.endTag(null, "integer");

									serializer.endTag(null, "dict");
								}

								serializer.endTag(null, "array");
								serializer.endTag(null, "plist");
								serializer.endDocument();
								serializer.flush();
								// 关闭输出流
								fosDetail.close();
							} catch (XmlPullParserException e)
							{
								e.printStackTrace();
							}
							multipleSegsMask |= 2;
						}
						else
						{
							Log.w("ECG3USBInsSet", "HR length error, less than 4");
						}
					}
					if ((mask & 4) != 0)
					{
						// xml记录下特征数据
						File fFeature = new File(ecgDir, "ECGOBbyFilter_ECGSDK_"
								+ filterFileStartTime + ".xml");
						FileOutputStream fosFeature = new FileOutputStream(fFeature);

						int[] features = offline.getOfflineFeature();
						XmlPullParserFactory pullFactory;

						try
						{
							pullFactory = XmlPullParserFactory.newInstance();
							XmlSerializer serializer = pullFactory.newSerializer();
							serializer.setOutput(fosFeature, "utf-8");
							serializer.startDocument("utf-8", true);
							serializer.setFeature(
									"http://xmlpull.org/v1/doc/features.html#indent-output", true);
							serializer.startTag(null, "plist");
							serializer.startTag(null, "array");

							for (int i = 0; i < features.length; i++)
							{
								serializer.startTag(null, "integer");
								serializer.text(features[i] + "");
								serializer.endTag(null, "integer");
							}
							serializer.endTag(null, "array");
							serializer.endTag(null, "plist");
							serializer.endDocument();
							serializer.flush();
							// 关闭输出流
							fosFeature.close();
						} catch (XmlPullParserException e)
						{
							e.printStackTrace();
						}
						multipleSegsMask |= 4;

					}

					if ((mask & 8) != 0)
					{
						int[] leadOff = offline.getOfflineLeadoff();
						// 开始点
						File fLeadoffBegin = new File(ecgDir, "ECGLeadOffBegin_ECGSDK_"
								+ filterFileStartTime + ".xml");
						FileOutputStream fosleadOffBegin = new FileOutputStream(fLeadoffBegin);

						XmlPullParserFactory pullFactoryBegin;

						try
						{
							pullFactoryBegin = XmlPullParserFactory.newInstance();
							XmlSerializer serializer = pullFactoryBegin.newSerializer();
							serializer.setOutput(fosleadOffBegin, "utf-8");
							serializer.startDocument("utf-8", true);
							serializer.setFeature(
									"http://xmlpull.org/v1/doc/features.html#indent-output", true);
							serializer.startTag(null, "plist");
							serializer.startTag(null, "array");

							// Lead-off values come in begin/end pairs: even indexes are written to
							// the begin file and odd indexes to the end file below.
							for (int i = 0; i < leadOff.length; i = i + 2)
							{
								serializer.startTag(null, "integer");
								serializer.text(leadOff[i] + "");
								serializer.endTag(null, "integer");
							}

							serializer.endTag(null, "array");
							serializer.endTag(null, "plist");
							serializer.endDocument();
							serializer.flush();
							// 关闭输出流
							fosleadOffBegin.close();
						} catch (XmlPullParserException e)
						{
							e.printStackTrace();
						}
						// 结束点

						File fLeadoffEnd = new File(ecgDir, "ECGLeadOffEnd_ECGSDK_"
								+ filterFileStartTime + ".xml");
						FileOutputStream fosleadEndBegin = new FileOutputStream(fLeadoffEnd);

						XmlPullParserFactory pullFactoryEnd;

						try
						{
							pullFactoryEnd = XmlPullParserFactory.newInstance();
							XmlSerializer serializer = pullFactoryEnd.newSerializer();
							serializer.setOutput(fosleadEndBegin, "utf-8");
							serializer.startDocument("utf-8", true);
							serializer.setFeature(
									"http://xmlpull.org/v1/doc/features.html#indent-output", true);
							serializer.startTag(null, "plist");
							serializer.startTag(null, "array");

							for (int i = 1; i < leadOff.length; i = i + 2)
							{
								serializer.startTag(null, "integer");
								serializer.text(leadOff[i] + "");
								serializer.endTag(null, "integer");
							}

							serializer.endTag(null, "array");
							serializer.endTag(null, "plist");
							serializer.endDocument();
							serializer.flush();
							// 关闭输出流
							fosleadEndBegin.close();
						} catch (XmlPullParserException e)
						{
							e.printStackTrace();
						}
						multipleSegsMask |= 8;
					}
				}
				else
				{
					Log.e("ECG3USBInsSet", "filter result nothing " + mask);
					return false;
				}
				// Recordings analysed from cache or picked by the user add no download progress.
				if (!isFromCache)
				{
					progress += getWeightWithFileName(filterFileStartTime);
					transmitProgress(progress);

				}
				
				addFileName("ECGSDK_" + filterFileStartTime, sampleRate, filterFileStartTime,
						fileEndTime, multipleSegsMask);

			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e("ECG3USBInsSet", "Afile or Bfile or filterFileStartTime is null");
			return false;
		}
		return true;
	}

	/**
	 * Drains pendingFiles one name per call and recurses until the queue is empty, so recursion
	 * depth equals the queue length; it finishes with finishSign once there is something to
	 * report.
	 */
	private boolean filterData(boolean isFromCache)
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "filterData", pendingFiles.size(), hasValidData);
		if (pendingFiles.size() == 0)
		{
			// An empty queue ends the sync only after the device reported no more recordings
			// (hasValidData) or when replaying cache; a cache replay with no usable names still
			// reports an empty array.
			if (hasValidData || isFromCache)
			{
				finishSign(isFromCache);
			}
			else
			{
				return false;
			}
			return true;
		}
		String fName = pendingFiles.poll();
		// On the live path a name without a weight, i.e. one not downloaded in this sync, stops
		// the worker.
		if (!isFromCache && (TextUtils.isEmpty(fName) || !fileWeights.containsKey(fName)))
			return false;
		String aFileName = "ECG_Data_" + fName + ".dat";
		String bFileName = "ECG_Mark_" + fName + ".txt";
		if (!filterData(aFileName, bFileName, fName, isFromCache))
		{
			if (isFromCache)
			{
				cacheDataError("get ECG filter data from cache error，");
			}
			else
			{
				notifyWrongString("get ECG filter data error");
			}
			return false;
		}
		// After the last queued name: if the device may still send recordings, the worker ends
		// here and the next startSyncDataByFileName call starts a new one because this thread is
		// no longer alive.
		if (pendingFiles.size() == 0)
		{
			if (hasValidData || isFromCache)
			{
				finishSign(isFromCache);
				return true;
			}
			else
			{
				syncThread.interrupt();
				return false;
			}
		}
		return filterData(isFromCache);
	}

	

	/**
	 * Decodes bytes up to the first zero byte as UTF-8; a field with no zero byte is decoded
	 * whole.
	 */
	private String readASCIIString(byte[] data) throws UnsupportedEncodingException
	{
		int offset = 0;
		int count = 0;
		byte[] swap = data;
		for (offset = 0; offset < swap.length; offset++)
		{
			if (swap[offset] == 0)
				break;
			count++;
		}
		byte[] buf = ByteBufferUtil.bufferCut(swap, 0, count);
		String ASCIIString = new String(buf, "UTF-8");
		return ASCIIString;
	}

	/**
	 * Asks the device to delete the recording just downloaded; the device confirms with
	 * DeleteFile_ACK and then Device_status, and the 10 s operation timer covers the case where no
	 * status arrives.
	 */
	private void deleteFile()
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteFile");
		byte[] data = { (byte) 0xAB, (byte) 0xB5 };
		_protocol.packageData(_mac, data);
		scheduleTimeout(Command.DeleteFile_ACK.code, 10000, new int[] { Command.DeleteFile_ACK.code });
		startOperationTimer(10 * 1000);
	}

	private void notifyError(String string)
	{
		JSONObject action = new JSONObject();
		try
		{
			// Error number 10 marks splicing and argument errors raised through notifyError.
			action.put("error_number", 10);
			action.put("description", string);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		_callback.onNotify(_mac, _device, "action_error", action.toString());
	}

	private void notifyWrongString(String string)
	{
		JSONObject action = new JSONObject();
		try
		{
			// Error number 12 marks analysis and file-selection failures.
			action.put("error_number", 12);
			action.put("description", string);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		_callback.onNotify(_mac, _device, "action_error", action.toString());
	}

	@Override
	public void haveNewData(int callbackId, int iDataLen, byte[] data)
	{
		// The callback id is the reply's command code.
		Command command = Command.fromCode(callbackId);
		// The pending timeout is cancelled before dispatch so each branch can schedule the next
		// one.
		cancelTimeout(callbackId);

		JSONObject action = new JSONObject();
		switch (command)
		{
		case Verification_Feedback:
		{
			// Answers the verification challenge with a key packet built for "ECG3", then waits 4
			// s for success or failure.
			byte[] array251 = buildKeyPacket(data, "ECG3", (byte) 0xab);
			scheduleTimeout(252, 4 * 1000, new int[] { Command.Verification_Success.code,
					Command.Verification_Failed.code });
			_protocol.packageData(array251);
		}
			break;
		case Verification_Success:
			// The connection is reported as state 1 and marked identified before the identity
			// block is requested.
			_commCallback.onConnectionStateChange(_mac, _device, 1, 0, null);
			_protocol.setIdentified(true);
			getIdps();

            break;
		case Verification_Failed:
			_comm.disconnect(_mac);
			reportError(1011, "certification", "FE");
			break;

		case GetIDPS_Success:
		{
			// Identity layout: five 16-byte text fields from offset 0 to 79, then three firmware
			// bytes at 80 and three hardware bytes at 83.
			byte[] protocolString = new byte[16];
			byte[] accessoryname = new byte[16];
			byte[] manufacture = new byte[16];
			byte[] modenumber = new byte[16];
			byte[] serialnumber = new byte[16];
			byte[] firmwareversion = new byte[3];
			byte[] hardwareversion = new byte[3];

			System.arraycopy(data, 0, protocolString, 0, protocolString.length);
			System.arraycopy(data, 16, accessoryname, 0, accessoryname.length);
			System.arraycopy(data, 32, manufacture, 0, manufacture.length);
			System.arraycopy(data, 48, modenumber, 0, modenumber.length);
			System.arraycopy(data, 64, serialnumber, 0, serialnumber.length);
			System.arraycopy(data, 80, firmwareversion, 0, firmwareversion.length);
			System.arraycopy(data, 83, hardwareversion, 0, hardwareversion.length);
			
			try
			{
				action.put("protocolstring", readASCIIString(protocolString));
				action.put("accessoryname", readASCIIString(accessoryname));
				action.put("manufacture", readASCIIString(manufacture));
				action.put("modenumber", readASCIIString(modenumber));
				action.put("serialnumber", readASCIIString(serialnumber));
				// Version bytes are printed as characters joined by dots, not as numbers.
				action.put(
						"firmwareversion",
                        String.format("%c.%c.%c", firmwareversion[0], firmwareversion[1],
                                firmwareversion[2]));
                action.put(
                        "hardwareversion",
                        String.format("%c.%c.%c", hardwareversion[0], hardwareversion[1],
                                hardwareversion[2]));
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			_callback.onNotify(_mac, _device, "action_get_idps", action.toString());

			try
			{
				// The serial number names the preferences file; until this reply arrives
				// preferences and editor stay null and the cache methods report error 11.
				mac = readASCIIString(serialnumber);
				preferences = context.getSharedPreferences("ECG_Cache_" + mac, Context.MODE_PRIVATE);
				editor = preferences.edit();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

            break;

		case ReceiveFileInfo_Success:
			// A valid reply has at least 11 bytes and 0x02 at byte 9; byte 0 is the has-data flag,
			// bytes 1-4 and 5-8 are total and free card space as big-endian values, and byte 10 is
			// the length-field width.
			if (data.length >= 11 && (data[9] & 0xff) == 0x02)
			{
				hasOfflineData = (data[0] & 0xFF) != 0;
				totalMem = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16)
						+ ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
				leftMem = ((data[5] & 0xFF) << 24) + ((data[6] & 0xFF) << 16)
						+ ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
				if (totalMem < leftMem)
				{
					notifyErrorCode(2);
					reportError(2001, "SDCard mem error, totalMem less than leftMem", "B2");
					break;
				}
				// 判断存储卡内数据是否大于手机内存剩余空间
				if ((totalMem - leftMem) * 1024 > AppUtils.availMem())
				{
					notifyErrorCode(4);
					reportError(2001, "phone storage space not enough to sync offline data", "B2");
					break;
				}
				fileCount = data[10] & 0xFF;
				for (int i = 0; i < fileCount; i++)
				{
					// Data-file length bytes start at 11 and mark-file length bytes follow; with
					// width 2 and bytes 0x12 0x34 the length becomes 0x1234 = 4660.
					aFileLength += (data[i + 11] & 0xFF) << (8 * (fileCount - 1 - i));
					bFileLength += (data[i + 11 + fileCount] & 0xFF) << (8 * (fileCount - 1 - i));
				}

				if (bFileLength % 2048 != 0)
					aPackets = bFileLength / 2048 + 1;
				else
					aPackets = bFileLength / 2048;
				
				if (aFileLength % 2048 != 0)
					bPackets = aFileLength / 2048 + 1;
				else
					bPackets = aFileLength / 2048;

				//使用存储空间
				if (usedStorage == 0)
				{
					usedStorage = (totalMem - leftMem) * 1024;
				}
				
				//比例
                cache = ((float)(aFileLength + bFileLength) *  100) /(float)(usedStorage *(aPackets + bPackets) * 2);

				// A recording with an empty file is deleted on the device without downloading.
				if (bFileLength == 0 || aFileLength == 0)
				{
					reportError(2001, "BLength = " + bFileLength + " ALength = " + aFileLength, "B2");
					deleteFile();
					break;
				}
				else if ((bFileLength - 14) % 4 != 0)
				{
					Log.w("ECG3USBInsSet", "File B length error, not full!");
					reportError(2001, "File B length error" , "B2");
					deleteFile();
					break;
				}
				else
				{
					// The mark file is fetched first because its first packet supplies the
					// recording's start time.
					prepareTransmitData((byte) 0x0B);
					
					if (totalPackets < 100)
						transmitData(fileType, packetOffset, totalPackets, 0x00);
					else
						transmitData(fileType, packetOffset, 100, 0x00);
				}
			}
			else
			{
				Log.w("ECG3USBInsSet", "command length error!");
				reportError(2001, "B2 full data length error", "B2");
			}
			break;
		case ReceiveData:
			// The 16-bit index in bytes 1-2 must equal the expected count; a mismatch reports
			// error 5 for the data file or 6 for the mark file and drops the packet without
			// advancing.
			if (lastPacketIndex != (((data[1] & 0xff) << 8) + (data[2] & 0xff)))
			{
				Log.e("ECG3USBInsSet", "Package Index error!  lastIndex = " + lastPacketIndex
						+ " currentPacketIndex = " + (((data[1] & 0xff) << 8) + (data[2] & 0xff)));
				reportError(2001, "Package Index error!  lastIndex = " + lastPacketIndex
						+ " currentPacketIndex = " + ((data[1] & 0xff) << 8) + (data[2] & 0xff), "B3");
				if (data[0] == 0x0A)
				{
					notifyErrorCode(5);
				}
				else if (data[0] == 0x0B)
				{
					notifyErrorCode(6);
				}

				break;
			}
			else
			{
				// The first mark packet carries the start time in bytes 3-9 (two-byte year, then
				// month, day, hour, minute, second), which becomes fileName.
				if (lastPacketIndex == 0 && data[0] == 0x0B)
				{
					fileName = String.format("%s%s%s%s%s%s", ((data[3] & 0xFF) << 8)
							+ (data[4] & 0xFF) + "", ByteBufferUtil.int2String(data[5] & 0xFF),
							ByteBufferUtil.int2String(data[6] & 0xFF),
							ByteBufferUtil.int2String(data[7] & 0xFF),
							ByteBufferUtil.int2String(data[8] & 0xFF),
							ByteBufferUtil.int2String(data[9] & 0xFF));
					Log.v("ECG3USBInsSet", "fileName = " + fileName);
				}
				// (bPackets + aPackets) * cache equals the recording's whole download share, so
				// the same weight is rewritten on every packet.
				float fw = (bPackets + aPackets) * cache;
				fileWeights.put(fileName, fw);
				lastPacketIndex += 1;
				progress += cache;
				transmitProgress(progress);
				storeData(data);
			}

			// All packets of this file are in: the buffer is written out before the next file is
			// chosen.
			if (totalPackets == lastPacketIndex)
			{
				Log.v("ECG3USBInsSet", "transmit finish " + totalPackets);
				flush();

				if (data[0] == 0x0B)
				{
					// The saved mark file is read back to get its end time; a read failure leaves
					// the end time empty.
					File mFile = new File(ecgDir, getFileName());
					InputStream inputMFile;

					String markStartTime = "";
					try
					{

						inputMFile = new FileInputStream(mFile);
						byte[] bytesM = new byte[(int) mFile.length()];
						inputMFile.read(bytesM);
						inputMFile.close();
						int year = ((bytesM[bytesM.length - 7] & 0xFF) * 256)
								+ (bytesM[bytesM.length - 6] & 0xFF);
						int MM = bytesM[bytesM.length - 5] & 0xFF;
						int dd = bytesM[bytesM.length - 4] & 0xFF;
						int hh = bytesM[bytesM.length - 3] & 0xFF;
						int mm = bytesM[bytesM.length - 2] & 0xFF;
						int ss = bytesM[bytesM.length - 1] & 0xFF;
						markStartTime = String.format("%s%s%s%s%s%s", year + "",
								ByteBufferUtil.int2String(MM), ByteBufferUtil.int2String(dd),
								ByteBufferUtil.int2String(hh), ByteBufferUtil.int2String(mm),
								ByteBufferUtil.int2String(ss));

					} catch (Exception e)
					{
					}
					// A recording whose end time equals its start time is deleted on the device
					// without fetching its data file.
					if (fileName.equals(markStartTime))
					{
						reportError(2001, "file start eq end", "B3");
						deleteFile();
						break;
					}
					prepareTransmitData((byte) 0x0A);

					if (totalPackets < 100)
						transmitData(fileType, packetOffset, totalPackets, 0x00);
					else
						transmitData(fileType, packetOffset, 100, 0x00);
				}
				else if (data[0] == 0x0A)
				{
					// Both files are saved, so the device is told to delete them; the resulting
					// Device_status reply moves on to the next recording.
					deleteFile();
				}
			}
			else
			{
				// A window is complete when packet packetOffset + 99 arrives; with 250 packets the
				// windows are 0-99, 100-199, then a final request for the remaining 50.
				if (packetOffset + 100 - 1 == ((data[1] & 0xff) << 8) + (data[2] & 0xff))
				{
					packetOffset += 100;
					if (totalPackets - packetOffset < 100)
					{
						transmitData(fileType, packetOffset, totalPackets - packetOffset, 0x00);
						
					}
					else
						transmitData(fileType, packetOffset, 100, 0x00);
				}
				else
				{
					// Packets inside the current window only need storing; the next request waits
					// for the window's last packet.
					break;
				}
			}

			break;
		case ReceiveError:
			// The device's error byte is forwarded directly as the error number, then control code
			// 1 is sent.
			notifyErrorCode(data[0] & 0xFF);
			transmitControl(1);
			reportError(2001, "num" + (data[0] & 0xff), "B4");
			break;
		case DeleteFile_ACK:
			Log.v("ECG3USBInsSet", "deleting file ...");
			break;
		case Device_status:
			// Stops the delete or format deadline and acknowledges with the same command code
			// before acting on the status byte.
			cancel();
			ack((byte) (callbackId & 0xff));
			Log.v(
					"ECG3USBInsSet",
					"Device_status " + (data[0] & 0xff) + " "
							+ getResultMessage(data[0] & 0xff));

			syncing = false;

			if (preferences != null)
			{
				// The persisted name list is reloaded so names from earlier syncs stay in the list
				// that startSyncDataByFileName appends to.
				final String historyInformation = preferences.getString("ECG_Cache_Name_List", "");
				Log.i("ECG3USBInsSet", "-0xB7-get last History cache data---" + historyInformation);
				if (!historyInformation.isEmpty())
				{
					try
					{
						list = gson.fromJson(historyInformation,
								new TypeToken<List<String>>()
								{
								}.getType());// 解析数据

					} catch (JsonSyntaxException e)
					{
						e.printStackTrace();
					}
				}
			}

			// Status byte 1 or 2 ends a delete and 3 or 4 ends a format; after a delete, success
			// or failure, the sync continues with the current recording.
			if ((data[0] & 0xff) == 1)
			{
				// delete successfully
				startSyncDataByFileName(false);
			}
			else if ((data[0] & 0xff) == 2)
			{
				// delete unsuccessfully
				reportError(2001, "delete file failed", "B7");
				startSyncDataByFileName(false);
			}
			else if ((data[0] & 0xff) == 3)
			{
				// format data successfully
				try
				{
					action.put("format_result", true);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				_callback.onNotify(_mac, _device, "action_format_sdcard", action.toString());
			}
			else if ((data[0] & 0xff) == 4)
			{
				// format data unsuccessfully
				try
				{
					action.put("format_result", false);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				_callback.onNotify(_mac, _device, "action_format_sdcard", action.toString());
				reportError(2001, "format sdcard failed", "B7");
				notifyErrorCode(9);
			}

			break;

		case Format_ACK:
			Log.v("ECG3USBInsSet", "formatting sdcard ...");
			break;
		case CRC_ERROR:
		{
			// A CRC failure is reported as connection state 2.
			_commCallback.onConnectionStateChange(_mac, _device, 2, 0, null);
		}
			break;
		default:
			// Codes this class does not handle go to onDeviceData.
			onDeviceData(callbackId, iDataLen, data);
			break;
		}
	}

	/**
	 * The file type chooses the on-disk name: ECG_Data_<start>.dat for 0x0A, ECG_Mark_<start>.txt
	 * for 0x0B.
	 */
	private String getFileName()
	{
		if (fileType == 0x0A)
			return "ECG_Data_" + fileName + ".dat";
		else if (fileType == 0x0B)
			return "ECG_Mark_" + fileName + ".txt";
		else
			return fileName;
	}

	private void flush()
	{
		Log.e("ECG3USBInsSet", "currentDataBufferIndex = " + bufferLength);
		FileOutputStream fos = null;
		try
		{
			// Opens in append mode, so successive flushes of one transfer build up one file.
			fos = new FileOutputStream(new File(ecgDir, getFileName()), true);
			fos.write(dataBuffer, 0, bufferLength);
			fos.close();
			// The buffer length is cleared only after a successful write; on failure error 8 is
			// reported and the bytes remain buffered.
			bufferLength = 0;
		} catch (Exception e)
		{
			notifyErrorCode(8);
			e.printStackTrace();
		}
	}

	private String getResultMessage(int code)
	{
		switch (code)
		{
		case 0x01:
			return "delete file success";
		case 0x02:
			return "delete file failed";
		case 0x03:
			return "format data success";
		case 0x04:
			return "format data failed";
		default:
			return "Unknown";
		}
	}

	private void ack(byte code)
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "ack", code);
		byte[] ack = new byte[2];
		ack[0] = (byte) 0xab;
		ack[1] = code;
		// Acknowledgements go out through packageDataAsk rather than packageData.
		_protocol.packageDataAsk(ack);
	}

	private void notifyErrorCode(int errorCode)
	{
		JSONObject action = new JSONObject();
		try
		{
			action.put("error_number", errorCode);
			action.put("description", getDescriptionByErrorCode(errorCode));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		_callback.onNotify(_mac, _device, "action_error", action.toString());
	}

	/**
	 * Sends the final 100% notification with the collected array, keyed for either a live sync or
	 * a cache replay, then resets all sync state, including the array.
	 */
	private void finishSign(boolean isFromCache)
	{
		JSONObject action = new JSONObject();
		try
		{
			action.put("offline_data_sync_progress", 100);
			action.put("offline_data_sync_finish", true);
			if (offlineDataArray == null)
				offlineDataArray = new JSONArray();
			action.put(isFromCache ? "get_cache_data" : "offline_datas", offlineDataArray);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		_callback.onNotify(_mac, _device, isFromCache ? "action_get_cache_data"
				: "action_sync_offline_data", action.toString());
		reset();
	}

	private String getDescriptionByErrorCode(int code)
	{
		switch (code)
		{
		case 1:
			return "Query sdcard info timeout";
		case 2:
			return "Received SD card info is wrong";
		case 3:
			return "Receive device's error log: SD card error";
		case 4:
			return "There is not enough space for ECG's offline data.";
		case 5:
			return "Receive wrong data of file A";
		case 6:
			return "Receive wrong data of file B";
		case 7:
			return "Receive data timeout";
		case 8:
			return "Save file error";
		case 9:
			return "Format fail.";
		default:
			return "Unknown";
		}
	}

	/**
	 * Cancels only the delete/format timer; reply timeouts are handled by cancelTimeout.
	 */
	private void cancel()
	{
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
			timeoutTask = null;
		}
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	/**
	 * Called after each delete status or delete deadline: asks for the next recording while the
	 * device reports more, queues and persists the current name once, and ensures a worker thread
	 * is analysing the queue.
	 */
	private void startSyncDataByFileName(boolean isFromCache)
	{
		if (!isFromCache)
		{
			if (hasOfflineData)
			{
				syncData();
			}
			else
			{
				// The device reports no more data: with non-zero lengths the sync is marked as
				// having valid data; with nothing downloaded and no weights it finishes
				// immediately with an empty result.
				if (!((aFileLength == 0) && (bFileLength == 0)))
				{
					hasValidData = true;
					if (fileWeights.size() == 0)
					{
						Log.e("ECG3USBInsSet", "no valid data");
						finishSign(isFromCache);
						return;
					}
				}
				else
				{
					Log.e("ECG3USBInsSet", "no data");
					finishSign(isFromCache);
					return;
				}
			}
		}

		// An empty name or one queued earlier in this sync is not queued again, but a worker is
		// still started below if none is running.
		if (TextUtils.isEmpty(fileName) || syncedFiles.contains(fileName))
		{
			Log.w("ECG3USBInsSet", "sync the same file double time " + fileName);
		}
		else
		{
			syncedFiles.offer(fileName);
			pendingFiles.offer(fileName);
			list.add(fileName);
			final String listjson = gson.toJson(list);
			// The updated name list is saved so getCacheData can rebuild the queue later.
			if (preferences != null || editor != null)
			{
				editor.putString("ECG_Cache_Name_List", listjson);
				editor.apply();
			}
		}

		// At most one worker runs at a time; a running worker picks up names offered to the queue
		// before it drains.
		if (syncThread == null || !syncThread.isAlive())
		{
			syncThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						filterData(false);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			syncThread.start();
		}
	}

	/**
	 * Clears per-sync state only; the persisted name list, preferences and files on disk are kept.
	 */
	private void reset()
	{
		hasOfflineData = false;
		totalMem = 0;
		leftMem = 0;
		fileCount = 0;
		aFileLength = 0;
		bFileLength = 0;
		syncing = false;
		fileName = "";
		packetOffset = 0;
		totalPackets = 0;
		fileType = 11;
		progress = 0;
		bufferLength = 0;
		lastPacketIndex = 0;
		usedStorage = 0;
		hasValidData = false;

		fileWeights.clear();
		pendingFiles.clear();
		syncedFiles.clear();
		offlineDataArray = null;
		lastProgress = -1;
		aPackets = 0;
		bPackets = 0;

	}

	// 删除ECG目录下所有文件
	public void deleteAll()
	{
		// Deletes the whole ECGUSB directory on a background thread and reports FileUtils' result;
		// the persisted name list is left unchanged.
		Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteAll");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject action = new JSONObject();
				try
				{
					action.put("delete_result", FileUtils.deleteDirWihtFile(ecgDir));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				_callback.onNotify(_mac, _device, "action_delete_data", action.toString());

			}
		}).start();
	}

	public void deleteCacheData()
	{
		// Clears only the persisted name list; downloaded and result files stay on disk.
		if (preferences != null && editor != null)
		{
			editor.putString("ECG_Cache_Name_List", "");
			editor.apply();
			list.clear();
			JSONObject action = new JSONObject();
			try
			{
				action.put("delete_result", true);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			_callback.onNotify(_mac, _device, "action_delete_cache_data", action.toString());
		}
		else
		{
			cacheDataError("no mac to create sharedPreferences,delete cache data error");
		}

	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] data)
	{
	}

	public void identify()
	{
		// Waits 4 s for 251, 253 or 254, which are the Verification_Feedback, Verification_Success
		// and Verification_Failed codes.
		scheduleTimeout(250, 4000, new int[] { 251, 253, 254 });
		_protocol.packageData(buildRandomPacket((byte) 0xAB));
	}

	public void destroy()
	{
		if (_comm != null)
		{
			_comm.disconnect(_mac);
		}
	}

	public void formatSDCard()
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "formatSDCard");
		byte[] data = { (byte) 0xAB, (byte) 0xB8 };
		_protocol.packageData(_mac, data);
		// A format can take up to 120 s; both the reply timeout and the operation timer use that
		// limit.
		scheduleTimeout(Command.Format_ACK.code, 120 * 1000, new int[] { Command.Device_status.code });
		startOperationTimer(120 * 1000);
	}

	// 获取并同步SD卡上的数据
	public void syncData()
	{
		if (!syncing)
		{
			// Entry point for a live sync; each later recording is requested from the
			// Device_status path, not from here.
			askFileInfo();
		}
		else
			Log.w("ECG3USBInsSet", "busy");
	}

	// 得到上次同步的数据
	public void getCacheData()
	{
		// Rebuilds analysis results for every persisted name whose data and mark files both still
		// exist, on the shared worker thread; an empty list reports an empty result at once.
		offlineDataArray = new JSONArray();
		if (preferences != null && editor != null)
		{
			final String historyInformation = preferences.getString("ECG_Cache_Name_List", "");
			if (historyInformation.isEmpty())
			{
				finishSign(true);
				return;
			}

			try
			{
				list = gson.fromJson(historyInformation, new TypeToken<List<String>>()
				{
				}.getType());// 解析数据

			} catch (JsonSyntaxException e)
			{
				// On a parse error the list keeps its previous contents and the loop below still
				// runs over it.
				cacheDataError("cache data to json is wrong");
				e.printStackTrace();
			}
			for (int i = 0; i < list.size(); i++)
			{
				File aHistoryFile = new File(filePath + "ECG_Data_" + list.get(i) + ".dat");
				File bHistoryFile = new File(filePath + "ECG_Mark_" + list.get(i) + ".txt");
				if (!aHistoryFile.exists() || !bHistoryFile.exists())
				{
					continue;
				}
				else
				{
					// Names go into syncedFiles as well, so a live sync started afterwards will
					// not queue them twice.
					pendingFiles.add(list.get(i));
					syncedFiles.add(list.get(i));
				}
			}

			if (syncThread == null || !syncThread.isAlive())
			{
				syncThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							filterData(true);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				syncThread.start();
			}
		}
		else
		{
			cacheDataError("no mac to create sharedPreferences,get cache data error");
		}

	}

	/*
	 * Notifies an error about the cached data
	 */
	private void cacheDataError(String error)
	{
		JSONObject action = new JSONObject();
		try
		{
			// Error number 11 marks cache failures, separate from 10 (notifyError) and 12
			// (notifyWrongString).
			action.put("error_number", 11);
			action.put("description", error);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		_callback.onNotify(_mac, _device, "action_error", action.toString());

	}

	// According to the user select the file name to get filter
	public boolean getFilterDataByFileName(String aFileName, String bFileName)
	{
		// Analyses one user-chosen pair of files: extensions are stripped, each name is split on
		// "_", and the start time is the last part that begins with a digit; both names must give
		// the same start time.
		offlineDataArray = new JSONArray();

		String prompt = "";
		if (aFileName == null || aFileName.isEmpty() || bFileName == null || bFileName.isEmpty())
		{
			prompt = "filenames is null";
		}
		else if (!aFileName.contains("_") || !bFileName.contains("_"))
		{
			prompt = "Incorrect file format";
		}
		else
		{
			if (aFileName.contains("."))
				aFileName = aFileName.substring(0, aFileName.lastIndexOf("."));
			if (bFileName.contains("."))
				bFileName = bFileName.substring(0, bFileName.lastIndexOf("."));

			// Matches any part beginning with one or more digits, so in "ECG_Data_20200101120000"
			// only the last part qualifies.
			Pattern pattern = Pattern.compile("^(\\d+)(.*)");
			String aFileStartTime = "";
			String[] aFileNameArray = aFileName.split("_");
			for (int i = 0; i < aFileNameArray.length; i++)
			{
				if (pattern.matcher(aFileNameArray[i]).matches())
				{
					aFileStartTime = aFileNameArray[i];
				}
			}
			String bFileStartTime = "";
			String[] bFileNameArray = bFileName.split("_");
			for (int i = 0; i < bFileNameArray.length; i++)
			{
				if (pattern.matcher(bFileNameArray[i]).matches())
				{
					bFileStartTime = bFileNameArray[i];
				}
			}
			if (aFileStartTime.isEmpty() || bFileStartTime.isEmpty()
					|| !aFileStartTime.equals(bFileStartTime))
			{
				prompt = "selected file error";
			}
			else
			{

				// Analysed as a cache run, so no progress is added and no weight is required.
				if (filterData(aFileName + ".dat", bFileName + ".txt", aFileStartTime, true))
				{
					JSONObject action = null;
					try
					{
						action = new JSONObject();
						action.put("get_filter_files_result", offlineDataArray);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					_callback.onNotify(_mac, _device, "action_get_filter_files", action.toString());
					return true;
				}
				else
				{
					prompt = "get filter files error";
				}
			}

		}
		notifyWrongString(prompt);
		return false;
	}

	public void getIdps()
	{
		Log.p("ECG3USBInsSet", Log.Level.INFO, "getIdps");
		final byte[] data = { (byte) 0xAB, (byte) 0xB0 };
		_protocol.packageData(_mac, data);
		scheduleTimeout(Command.GetIDPS_Success.code, 4000, new int[] { Command.GetIDPS_Success.code });
	}

	/**
	 * Joins several downloaded recordings, named ECGSDK_<start>, into one
	 * ECG_Total_Data_<start>.dat and one ECG_Total_Mark_<start>.txt; all files must exist and have
	 * valid mark lengths, and the span from first start to last end is checked against the limit.
	 * Recordings are ordered by time, the gaps between them are filled with 0xFF, mark offsets are
	 * shifted to their new positions, and the result is reported as "action_splicing_data".
	 */
	public void spliceWithFileNames(@NonNull String[] fileNames)
	{
		// 1. 去 Filepath 中查找这个 fileName+.dat/.txt是否存在
		// 2. 如果有的fileName在手机上没有，无法拼接
		// 3. 都存在以startTime排序
		// 4. 生成dat 生成txt
		// A.拼接A
		// B.拼接B
		// offset相对A文件带默认值偏移值（上一文件长度/2）拼接
		if (fileNames == null || fileNames.length == 0)
		{
			notifyError("filenames is null");
			return;
		}

		List<OfflineFileInfo> list = new ArrayList<OfflineFileInfo>();
		boolean isSingleFileStitching = true;

		if (fileNames.length != 1)
		{
			isSingleFileStitching = false;
		}

		for (String singleFileName : fileNames)
		{
			if (singleFileName.startsWith("ECGSDK_"))
			{
				// Strips the seven-character "ECGSDK_" prefix to get the start-time name used for
				// the raw files.
				String pureName = singleFileName.substring(7, singleFileName.length());
				String dFileName = "ECG_Data_" + pureName + ".dat";
				String mFileName = "ECG_Mark_" + pureName + ".txt";
				File DataFile = new File(filePath + dFileName);
				File MarkFile = new File(filePath + mFileName);
				if (!DataFile.exists() || !MarkFile.exists())
				{
					notifyError("File " + dFileName + " or File " + mFileName + " is not exists");
					return;
				}

				byte[] markBFileArray = FileUtils.getByteArrayFromFile(MarkFile);

				// Same length rule as the download path: 14 bytes of times plus whole 4-byte
				// offsets.
				int fileLength = markBFileArray.length - 14;
				if (fileLength % 4 != 0)
				{
					notifyError("The data of file B is wrong");
					return;
				}
				// The first seven mark bytes are the start time in the same format as the end-time
				// trailer.
				int startyear = ((markBFileArray[0] & 0xff) << 8) + (markBFileArray[1] & 0xff);
				int startmonth = (markBFileArray[2] & 0xff);
				int startday = (markBFileArray[3] & 0xff);
				int starthour = (markBFileArray[4] & 0xff);
				int startminute = (markBFileArray[5] & 0xff);
				int startsecond = (markBFileArray[6] & 0xff);

				String starttime = String.format("%04d", startyear)
						+ String.format("%02d", startmonth) + String.format("%02d", startday)
						+ String.format("%02d", starthour) + String.format("%02d", startminute)
						+ String.format("%02d", startsecond);

				int endyear = ((markBFileArray[markBFileArray.length - 7] & 0xff) << 8)
						+ (markBFileArray[markBFileArray.length - 6] & 0xff);
				int endmonth = (markBFileArray[markBFileArray.length - 5] & 0xff);
				int endday = (markBFileArray[markBFileArray.length - 4] & 0xff);
				int endhour = (markBFileArray[markBFileArray.length - 3] & 0xff);
				int endminute = (markBFileArray[markBFileArray.length - 2] & 0xff);
				int endsecond = (markBFileArray[markBFileArray.length - 1] & 0xff);

				String endTime = String.format("%04d", endyear) + String.format("%02d", endmonth)
						+ String.format("%02d", endday) + String.format("%02d", endhour)
						+ String.format("%02d", endminute) + String.format("%02d", endsecond);

				OfflineFileInfo fileInfo = new OfflineFileInfo();
				fileInfo.setDataFile(DataFile);
				fileInfo.setMarkFile(MarkFile);
				fileInfo.setStartTime(starttime);
				fileInfo.setEndTime(endTime);
				fileInfo.setStartYearHigh(markBFileArray[0]);
				fileInfo.setStartYearLow(markBFileArray[1]);
				fileInfo.setStartMonth(markBFileArray[2]);
				fileInfo.setStartDay(markBFileArray[3]);
				fileInfo.setStartHour(markBFileArray[4]);
				fileInfo.setStartMinute(markBFileArray[5]);
				fileInfo.setStartSecond(markBFileArray[6]);
				fileInfo.setEndYearHigh(markBFileArray[markBFileArray.length - 7]);
				fileInfo.setEndYearLow(markBFileArray[markBFileArray.length - 6]);
				fileInfo.setEndMonth(markBFileArray[markBFileArray.length - 5]);
				fileInfo.setEndDay(markBFileArray[markBFileArray.length - 4]);
				fileInfo.setEndHour(markBFileArray[markBFileArray.length - 3]);
				fileInfo.setEndMinute(markBFileArray[markBFileArray.length - 2]);
				fileInfo.setEndSecond(markBFileArray[markBFileArray.length - 1]);
				list.add(fileInfo);

			}
			else
			// The file name must be start with ECGSDK_
			{
				notifyError("The fileName must be start whit 'ECGSDK_' ");
				return;
			}
		}
		// 按时间排序
		if (!isSingleFileStitching)
		{
			try
			{
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

				// Orders recordings by comparing one file's end with the other's start; the
				// comparator never returns 0, and a parse failure compares the current time with
				// itself, which sorts the pair as greater.
				Collections.sort(list, new Comparator<OfflineFileInfo>()
				{
					@Override
					public int compare(OfflineFileInfo lhs, OfflineFileInfo rhs)
					{
						Date firstDate = new Date();
						Date secondDate = new Date();
						try
						{
							firstDate = dateFormat.parse(lhs.getEndTime());
							secondDate = dateFormat.parse(rhs.getStartTime());
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						if (firstDate.getTime() < secondDate.getTime())
						{
							return -1;
						}
						else
						{
							return 1;
						}
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
				notifyError("The fileName must be start whit 'ECGSDK_' ");
			}
		}

		// 获取时间间距大小
		String firststarttime = list.get(0).getStartTime();
		long[] timesDistance = DateUtils.getDistanceTimes(firststarttime,
				list.get(list.size() - 1).getEndTime(), "yyyyMMddHHmmss");
		if (timesDistance == null)
		{
			notifyError("getDistanceTimes() is wrong");
			return;
		}
		// The time range between the start of the first file and the end of the
		// last file cannot be greater than 48 hours
		if (timesDistance[0] > 1)
		{
			notifyError("Time range is out of 48 hours.");
			return;
		}

		// One block of 500 0xFF bytes stands for each whole missing second between recordings.
		byte[] defaultTemp = new byte[500];
		for (int i = 0; i < defaultTemp.length; i++)
		{
			defaultTemp[i] = (byte) 0xFF;
		}

		String totalDFileName = "ECG_Total_Data_" + list.get(0).getStartTime() + ".dat";
		String totalMFileName = "ECG_Total_Mark_" + list.get(0).getStartTime() + ".txt";
		try
		{
			// 创建一个二进制文件输出流
			FileOutputStream DFileOutputStream = new FileOutputStream(filePath + totalDFileName);
			FileOutputStream MFileOutputStream = new FileOutputStream(filePath + totalMFileName);
			List<Long> offsetlist = new ArrayList<Long>();
			// 生成dat
			long defaultValue = 0;
			// Runs one pass more than there are recordings: the extra pass writes the combined
			// mark file, closes both streams, notifies and returns.
			for (int i = 0; i <= list.size(); i++)
			{
				long gapLength = 0;// 从A数据流结束到下一个A数据流开始的间距大小（秒）
				File mFile = null;
				byte[] temp;
				if (i < list.size())
				{
					File dFile = list.get(i).getDataFile();
					mFile = list.get(i).getMarkFile();
					try
					{
						// 把每个dat流写入到总的文件中
						temp = FileUtils.getByteArrayFromFile(dFile);
						DFileOutputStream.write(temp);

					} catch (IOException e)
					{
						e.printStackTrace();
						// A data file that cannot be read is skipped, and its mark offsets are not
						// added either.
						continue;
					}

				}
				else
				{
					// 所有数据写完封装数据
					int mFileContentLength = offsetlist.size() * 4 + 7 + 7;
					byte[] mFileContent = new byte[mFileContentLength];
					mFileContent[0] = list.get(0).getStartYearHigh();
					mFileContent[1] = list.get(0).getStartYearLow();
					mFileContent[2] = list.get(0).getStartMonth();
					mFileContent[3] = list.get(0).getStartDay();
					mFileContent[4] = list.get(0).getStartHour();
					mFileContent[5] = list.get(0).getStartMinute();
					mFileContent[6] = list.get(0).getStartSecond();
					for (int j = 0; j < offsetlist.size(); j++)
					{
						byte[] bytes = ByteBufferUtil.intTo4Byte(offsetlist.get(j));
						mFileContent[7 + j * 4] = bytes[0];
						mFileContent[7 + j * 4 + 1] = bytes[1];
						mFileContent[7 + j * 4 + 2] = bytes[2];
						mFileContent[7 + j * 4 + 3] = bytes[3];
					}
					mFileContent[mFileContentLength - 7] = list.get(list.size() - 1).getEndYearHigh();
					mFileContent[mFileContentLength - 6] = list.get(list.size() - 1).getEndYearLow();
					mFileContent[mFileContentLength - 5] = list.get(list.size() - 1).getEndMonth();
					mFileContent[mFileContentLength - 4] = list.get(list.size() - 1).getEndDay();
					mFileContent[mFileContentLength - 3] = list.get(list.size() - 1).getEndHour();
					mFileContent[mFileContentLength - 2] = list.get(list.size() - 1).getEndMinute();
					mFileContent[mFileContentLength - 1] = list.get(list.size() - 1).getEndSecond();
					// 写入m文件
					MFileOutputStream.write(mFileContent);

					// 关闭文件流操作
					DFileOutputStream.close();
					MFileOutputStream.close();

					JSONObject action = new JSONObject();
					try
					{
						JSONObject objFile = new JSONObject();
						objFile.put("DataFileName", totalDFileName);
						objFile.put("MarkFileName", totalMFileName);
						objFile.put("StartTime", list.get(0).getStartTime());
						objFile.put("EndTime", list.get(list.size() - 1).getEndTime());
						objFile.put("FilePath", filePath);
						action.put("get_splicing_data", objFile);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					_callback.onNotify(_mac, _device, "action_splicing_data", action.toString());
					Log.i("ECG3USBInsSet", "--ECG Splicing---successful---");
					return;
				}

				try
				{
					int gapBytesLength = 0;
					if (!isSingleFileStitching)
					{
						// Only when splicing several files, each data file is padded with 0xFF to
						// a multiple of 500 bytes; a 1200-byte file gets 300 bytes, and one
						// already on a multiple still gets a full 500.
						int temp_gap = 500 - temp.length % 500;// 计算A文件凑500写入
						gapBytesLength = temp_gap;
						byte[] temp_gap_array = new byte[temp_gap];
						for (int j = 0; j < temp_gap_array.length; j++)
						{
							temp_gap_array[j] = (byte) 0xff;
						}

						DFileOutputStream.write(temp_gap_array);
						if (i != list.size() - 1)
						{
							// The gap is the seconds between this recording's end and the next
							// one's start, minus one, each second filled with one 500-byte block.
							long distanceTime = DateUtils.getSecondsOfDistanceTimes(list.get(i).getEndTime(),
									list.get(i + 1).getStartTime(), "yyyyMMddHHmmss");
							gapLength = distanceTime - 1;// 获得差值数
							for (int j = 0; j < gapLength; j++)
							{
								DFileOutputStream.write(defaultTemp);
							}
						}
					}
					// 对于拼接的数据计算其mark数据的每个秒数起始偏移值
					byte[] tempMFileArray = FileUtils.getByteArrayFromFile(mFile);
					int index = 7;
					while (index < tempMFileArray.length - 7)
					{
						// Each offset from this recording's mark file is shifted by defaultValue,
						// the number of two-byte samples already written to the combined data
						// file.
						long offset = defaultValue + ((tempMFileArray[index] & 0xFF) << 24)
								+ ((tempMFileArray[index + 1] & 0xFF) << 16);
						offset += ((tempMFileArray[index + 2] & 0xFF) << 8)
								+ ((tempMFileArray[index + 3] & 0xFF) << 0);
						index = index + 4;
						offsetlist.add(offset);
					}
					// 计算下一个文件offset值的起点
					defaultValue += (temp.length + gapBytesLength + 500 * gapLength) / 2;
				} catch (IOException e)
				{
					e.printStackTrace();
				}

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
