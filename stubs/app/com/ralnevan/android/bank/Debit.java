// Stand-in for the platform's coin debit: no coin is ever spent here, so every transaction is
// cancelled by the user, none is pending, and a cancel succeeds.
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;

public final class Debit {
	public static class Transaction {
		private final String id;

		public Transaction(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);
		void onError(Error error);
	}

	public interface OnProcessTransactionWithDialogComplete extends OnProcessTransactionComplete {
		void onCancel();
	}

	public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete listener) {
		listener.onCancel();
	}

	public static void getPendingTransactions(OnProcessTransactionComplete listener) {
	}

	public static void cancelTransaction(String transactionId, OnProcessTransactionComplete listener) {
		listener.onSuccess(new Transaction(transactionId));
	}
}
