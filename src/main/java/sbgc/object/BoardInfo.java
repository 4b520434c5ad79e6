/*
 * Holds the board's identity and activation state read from a serial response, and keeps the most
 * recently parsed or assigned instance in a static slot that parse fills as a side effect.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import sbgc.service.SerialCommand;

public class BoardInfo {
	
	private static BoardInfo curBoardInfo = null;
	public int			boardVer = 0;
	public int			frwVer = 0;
	public int 			betaVer = 0;
	public boolean debugMode = false;
	public int 			numAxis = 2;
	public byte[] 		deviceId = new byte[4];
	public byte[] 		licenseKey = new byte[8];
	public boolean		activated = false;
	
	public BoardInfo() {
		licenseKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}
	
	public static BoardInfo getBoardInfo() {
		return curBoardInfo;
	}
	
	public static void setBoardInfo(BoardInfo boardInfo) {
		BoardInfo.curBoardInfo = boardInfo;
	}
	
	/**
	 * Reads the fields in the fixed order of the response payload, then calls checkFinished; an
	 * exception from any read skips the assignment, so the parsed object becomes current only when
	 * every step succeeds.
	 */
	public static BoardInfo parse(SerialCommand command) throws IOException {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.boardVer = command.readByte();
		boardInfo.frwVer = command.readByte();
		boardInfo.betaVer = command.readByte();
		boardInfo.debugMode = command.readBoolean();
		boardInfo.numAxis = command.readByte();
		command.read(boardInfo.deviceId);
		command.read(boardInfo.licenseKey);
		// Only a byte of exactly 1 counts as activated; 0 or any other value gives false.
		boardInfo.activated = command.readByte() == 1;
		command.checkFinished();
		BoardInfo.curBoardInfo = boardInfo;
		return boardInfo;
	}
	
	@Override
	public String toString() { 
		return 
			"boardVer: " + boardVer + 
			", frwVer: " + frwVer + 
    	    ", betaVer: " + betaVer + 
    	    ", deviceId: " + Arrays.toString(this.deviceId) + 
    	    ", licenseKey: " + Arrays.toString(this.licenseKey) + 
    	    ", activated: " + this.activated;
	}

}
