package utils.task;

/**
 * Results of a PaymentOperation; approval may carry FULL_DAY even when a single video was
 * requested.
 */
public interface PaymentOperationEvents
{
	/**
	 * Signal if the system is loading data
	 * @param aIsLoading
	 */
	void onPaymentLoading(boolean aIsLoading);
	
	
	/**
	 * Inform that error accoured and operation failed
	 * @param aMessage
	 */
	void onPaymentError(String aMessage);
	
	/**
	 * Inform the user approved the operation
	 */
	void onPaymentApproval(PaymentOperation.OperationType aType);
		
	/**
	 * Inform that the user cancel the operation, or operation was not successfull 
	 */
	void onPaymentCanceled();
	
}
