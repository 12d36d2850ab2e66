package velvaNo.umlTree;

/**
 * One recorded event of a running conversation: a policy of the agent was applied to an event
 * (its type and the message's performative and text), leaving the conversation in a state.
 * UmlConversationInstance keeps these in order and plays them back; UmlNode.serviceKeyFrame
 * finds the policy by getPolicyName.
 */
public class KeyFrame {
	private final String eventType;
	private final String performative;
	private final String message;
	private final String policyId;
	private final String stateSet;
	
	public KeyFrame(String eventType, String performative, String message, String policyId, String stateSet) {
		this.eventType = eventType;
		this.performative = performative;
		this.message = message;
		this.policyId = policyId;
		this.stateSet = stateSet;
	}
	
	/**
	 * The name of the policy that was applied, compared ignoring case with UmlPolicy.getName().
	 */
	public String getPolicyName() {
		return policyId;
	}
	
	/**
	 * The conversation's state after the policy was applied, unquoted (e.g. init).
	 */
	public String getStateSet() {
		return stateSet;
	}
	
	/**
	 * The label put on the arrow to the policy: the message that caused it and the state it left,
	 * on one line, e.g. "request (act buy) => waiting".
	 */
	public String relationMessage() {
		return oneLine(performative + " " + message + " => " + stateSet);
	}
	
	/**
	 * One line of the conversation's animation log, e.g.
	 * "event_messageReceived request (act buy): policy buy-001 => waiting".
	 */
	@Override
	public String toString() {
		return oneLine(eventType + " " + performative + " " + message + ": policy " + policyId + " => " + stateSet);
	}
	
	// Line breaks and runs of blanks in Lisp message text become single spaces.
	private static String oneLine(String s) {
		return s.replaceAll("\\s+", " ").trim();
	}
}
