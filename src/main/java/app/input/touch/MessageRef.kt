/*
 * Holds a message id together with an optional, nullable payload string.
 */
package app.input.touch

public class MessageRef(val messageId:String, val payload:String?)
{
}
