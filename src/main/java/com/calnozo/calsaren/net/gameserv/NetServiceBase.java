package com.calnozo.calsaren.net.gameserv;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.calnozo.calsaren.netlight.R;

import connect.ProtocolThread;
import app.signal.SignalHelper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** This class abstracts away details about the game service objects. */
public abstract class NetServiceBase implements GameService.GameSession
{
	/** Actual host. */
	public ProtocolThread host;
	
	/** Messenger handed out to clients. */
	public Messenger outbox;
	
	/** Outbound info set. */
	public Messenger serviceMessenger;
	
	/** Code to send from background thread. */
	public BlockingQueue<Integer>
	codeQueue;
	
	/** Owning service. */
	public GameService service;

	/** Translate resource string. */
	public Resources resources;
	
	/** Local player name. */
	public String playerName;
	
	public byte[]
	rubberConf;
	
	public byte[]
	tweaks;
	
	public byte[]
	savedGame;
	
	public int
	lcsType;
	
	public String
	fileName;
	
	/** Inform user of failure. */
	public void
	reportError(Exception ex)
	{
		String s = ex.toString();
		if (s != null)
		{
			Message msg = Message.obtain(null, 12);
			SignalHelper.setWrappedString(msg, s);
			this.sendMessage(msg);
		}
	}
	
	/** Inform user of something. */
	public void
	reportMessage(int resId, Object... params)
	{
		String s = this.resources.getString(resId, params);
		if (s != null)
		{
			Message msg = Message.obtain(null, 12);
			SignalHelper.setWrappedString(msg, s);
			this.sendMessage(msg);
		}
	}
	
	/** Send game info to client. */
	public void
	sendStartInfo()
	{
		this.sendCode(21);
		
		// Bundle up properties for client
		Bundle data = new Bundle();
		
		data.putInt("com.calnozo.calsaren.common.RemotePlayersMaskExtra",
			this.service.sequence);
		
		// Names by player slot
		GameService service = this.service;
		String[] playerNames = new String[3];
		Arrays.fill(playerNames, null);
		int nameCount = service.playerNames.size();
		for (int i=0 ; i<nameCount ; ++i)
		{
			playerNames[service.playerNames.keyAt(i)] = service.playerNames.valueAt(i);
		}
		data.putStringArray("com.calnozo.calsaren.common.PlayerName",
			playerNames);

		// app version, engine, flags
		int[] appVersions = new int[3];
		int[] engineVersions = new int[3];
		int[] negotFlags = new int[3];
		Arrays.fill(appVersions, service.playerAppVersion);
		Arrays.fill(engineVersions, 0);
		Arrays.fill(negotFlags, 0);
		int local = service.sequence;
		negotFlags[local] = service.capabilities;
		engineVersions[local] = 5;
		int peerCount = service.peers.size();
		for (int i=0 ; i<peerCount ; ++i)
		{
			int slot = service.peers.keyAt(i);
			GameService.PeerInfo peer = service.peers.valueAt(i);
			appVersions[slot] = peer.appVersion;
			engineVersions[slot] = peer.engineVersion;
			negotFlags[slot] = peer.capabilities;
		}
		data.putIntArray("com.calnozo.calsaren.common.PlayerAppVers",
			appVersions);
		data.putIntArray("com.calnozo.calsaren.common.NetEngineVers",
			engineVersions);
		data.putIntArray("com.calnozo.calsaren.common.NegotFlags",
			negotFlags);
		
		// Keyed in
		if (this.fileName != null)
		{
			data.putString("com.calnozo.calsaren.common.FileName",
				this.fileName);
		}
		
		data.putInt("com.calnozo.calsaren.common.LcsType",
			this.lcsType);
		
		int messageId;
		if (this.lcsType == 2)
		{
			// Demo keyed in
			messageId = R.string.msgStrtDemo;
		}
		else
		{
			// Create new game
			messageId = R.string.msgStrtNew;
		}
		
		// Transport rubbers via bundle
		if (this.rubberConf != null)
		{
			data.putByteArray("com.calnozo.calsaren.common.RubberConf",
				this.rubberConf);
		}
		
		// Transport any saved game tweaks via bundle
		if (this.tweaks != null)
		{
			data.putByteArray("com.calnozo.calsaren.common.Tweaks",
				this.tweaks);
		}
		
		// Resume persisted game
		if (this.savedGame != null)
		{
			data.putByteArray("com.calnozo.calsaren.common.SavedGame",
				this.savedGame);
			messageId = R.string.msgStrtResume;
		}
		
		Message msg = Message.obtain(null, 50, messageId, 0);
		msg.setData(data);
		this.sendMessage(msg);
	}
	
	public NetServiceBase(GameService service, Intent config)
	{
		// Outside world, functions
		this.service = service;
		this.resources = this.service.getResources();
		
		// Load initial properties
		this.playerName = config.getStringExtra("com.calnozo.calsaren.common.PlayerName" +
			String.valueOf(0));
		
		this.rubberConf =
			config.getByteArrayExtra("com.calnozo.calsaren.common.RubberConf");
		
		this.tweaks =
			config.getByteArrayExtra("com.calnozo.calsaren.common.Tweaks");
		
		this.savedGame =
			config.getByteArrayExtra("com.calnozo.calsaren.common.SavedGame");
		
		this.lcsType =
			config.getIntExtra("com.calnozo.calsaren.common.LcsType", 0);
		
		this.fileName =
			config.getStringExtra("com.calnozo.calsaren.common.FileName");
	}

	/** Handler inbox. */
	@Override
	public Messenger
	getMessenger()
	{
		return this.outbox;
	}
	
	/** Info about player. */
	public GameService.PeerInfo
	getPlayer(int slot)
	{
		return this.service.peers.get(slot);
	}
	
	/** Send code from background thread. */
	public boolean
	sendCode(int code)
	{
		return this.sendMessage(Message.obtain(null, code));
	}
	
	/** Send assembled message to service when ready. */
	public synchronized boolean
	sendMessage(Message msg)
	{
		try
		{
			this.serviceMessenger.send(msg);
			return true;
		}
		catch (RemoteException re)
		{
			re.printStackTrace();
			return false;
		}
	}
	
	/** Add a player. */
	public void
	setPlayer(int slot, String playerName, GameService.PeerInfo peer)
	{
		if (playerName != null)
			this.service.playerNames.put(slot, playerName);
		
		if (peer != null)
			this.service.peers.put(slot, peer);
	}
}
