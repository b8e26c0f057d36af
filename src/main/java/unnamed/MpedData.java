/*
 * Write-only bean carrying an FN code and eight IT strings for the measuring-point part of a
 * message; each setter stores its argument as given, unchecked, so null and empty values pass
 * through.
 */
package unnamed;

/**
 * The measuring-point part of a terminal message.
 */
public class MpedData {
	private String FN;
	private String IT1;
	private String IT2;
	private String IT3;
	private String IT4;
	private String IT5;
	private String IT6;
	private String IT7;
	private String IT8;

	public void setFN(String FN) {
		this.FN = FN;
	}

	public void setIT1(String IT1) {
		this.IT1 = IT1;
	}

	public void setIT2(String IT2) {
		this.IT2 = IT2;
	}

	public void setIT3(String IT3) {
		this.IT3 = IT3;
	}

	public void setIT4(String IT4) {
		this.IT4 = IT4;
	}

	public void setIT5(String IT5) {
		this.IT5 = IT5;
	}

	public void setIT6(String IT6) {
		this.IT6 = IT6;
	}

	public void setIT7(String IT7) {
		this.IT7 = IT7;
	}

	public void setIT8(String IT8) {
		this.IT8 = IT8;
	}
}
