/*
 * Write-only bean for a terminal message, holding thirteen header strings and one nested MpedData;
 * each setter stores its argument unchanged, with no validation or copying.
 */
package unnamed;

/**
 * A message to a terminal: its header fields and its measuring-point data.
 */
public class TmnlMessage {
	private String ASK;
	private String DEST;
	private String SEQ;
	private String RSEQ;
	private String MSA;
	private String TP;
	private String GROUP;
	private String SCID;
	private String TID;
	private String FN;
	private String DT;
	private String TYPE;
	private String SER;
	private MpedData mpedData;

	public void setASK(String ASK) {
		this.ASK = ASK;
	}

	public void setDEST(String DEST) {
		this.DEST = DEST;
	}

	public void setSEQ(String SEQ) {
		this.SEQ = SEQ;
	}

	public void setRSEQ(String RSEQ) {
		this.RSEQ = RSEQ;
	}

	public void setMSA(String MSA) {
		this.MSA = MSA;
	}

	public void setTP(String TP) {
		this.TP = TP;
	}

	public void setGROUP(String GROUP) {
		this.GROUP = GROUP;
	}

	public void setSCID(String SCID) {
		this.SCID = SCID;
	}

	public void setTID(String TID) {
		this.TID = TID;
	}

	public void setFN(String FN) {
		this.FN = FN;
	}

	public void setDT(String DT) {
		this.DT = DT;
	}

	public void setTYPE(String TYPE) {
		this.TYPE = TYPE;
	}

	public void setSER(String SER) {
		this.SER = SER;
	}

	/**
	 * The MpedData is held by reference, so later setter calls on that object change what this
	 * message carries.
	 */
	public void setMpedData(MpedData mpedData) {
		this.mpedData = mpedData;
	}
}
