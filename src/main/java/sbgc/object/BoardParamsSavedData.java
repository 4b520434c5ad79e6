/*
 * Pairs a set of board params with one profile for XStream saving and loading, and apply rebuilds
 * a full params object from them for a chosen profile slot.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("saved-configuration")
public class BoardParamsSavedData {
	@XStreamAlias("board-params")
	public BoardParams params = null;
	
	@XStreamAlias("profile")
	public BoardProfile profile = null;
	
	public BoardParamsSavedData(BoardParams params, BoardProfile profile) {
		this.params = params;
		this.profile = profile;
	}
	
	/**
	 * Returns the saved params object itself, modified: its profile array is rebuilt to share
	 * currentParams' profile objects, with the saved profile placed at numProfile. Any failure,
	 * including a negative slot, is rethrown as a plain Exception that carries only the message.
	 */
	public BoardParams apply(BoardParams currentParams, int numProfile) throws Exception {
		try {
			this.params.curProfile = numProfile;
			if(currentParams.profiles.length < numProfile + 1) {
				throw new Exception("Current board params implementation does not support more than " + currentParams.profiles.length + " profiles!");
			}
			this.params.profiles = new BoardProfile[currentParams.profiles.length];
			for(int i = 0; i < currentParams.profiles.length; i++) {
				this.params.profiles[i] = currentParams.profiles[i];
			}
			this.params.profiles[numProfile] = this.profile;
			return this.params;
		}
		catch(Exception e) {
			throw new Exception("Error applying loaded params: " + e.toString());
		}
	}
}
