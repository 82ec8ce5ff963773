/*
 * Forwards each dispatched value and its timestamp unchanged to the handler given at construction.
 */
package app.input.touch

open class Dispatcher<T>(private val handler: Handler2<T>)
{
    interface Handler2<T>
    {
        public fun handle(value: T, timestamp: Long)
    }

    public fun dispatch(value: T, timestamp: Long)
    {
        handler.handle(value, timestamp)
    }

}
