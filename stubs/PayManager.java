// Stand-in for the SMS billing SDK, which is not part of this game: it sends no SMS and answers unpaid.

public final class PayManager {

	// what every charge answers: 1 (not sent); only a test's own call sets 0 (paid), -1 or 2 (failed)
	public static byte answer = 1;

	public static String tipText = "Оплата по SMS здесь недоступна.";

	private static boolean paid;

	public final byte payWithFallback(byte fee) {
		return pay(fee);
	}

	public final byte pay(byte fee) {
		if (answer == 0) {
			paid = true;
		}
		return answer;
	}

	public final byte sendSms(byte fee) {
		return answer;
	}

	// 103 once the full game was bought
	public static int readPayRecord() {
		return paid ? 103 : 0;
	}
}
