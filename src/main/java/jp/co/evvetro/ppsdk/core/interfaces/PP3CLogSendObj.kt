package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One log upload: its JSON body and the callback that gets the response code and body.
 */
class PP3CLogSendObj(val json: String, val cb: (String, String) -> Unit)
