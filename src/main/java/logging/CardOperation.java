/*
 * Names each card operation for OperationLogger, whose lines print the constant's name, such as
 * "REGISTER start".
 */
package logging;

/**
 * The operations of the card SDK, as they appear in its log.
 */
public enum CardOperation {
    CHANGE_PRIORITY,
    CHOOSE_IDV_OPTION,
    DELETE,
    DEPLOY_TOKEN,
    ENROLL_TOKEN,
    GET_CARDART,
    CHECK_STATE,
    LIST_IDV_OPTIONS,
    ISSUER_DELETE,
    REGISTER,
    PROVISIONING,
    VERIFY_OTP
}
