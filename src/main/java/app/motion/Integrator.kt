/*
 * Advances a second-order motion by fourth-order Runge-Kutta: x is the position, y is its rate of
 * change, and the acceleration function gives y's rate from (x, y). Each call to step fills the
 * four scratch slope states k1 to k4, which are reused on every step, and then updates x and y in
 * place.
 */
package app.motion

class Integrator(x: Float, y: Float, accelFunc: (Float, Float) -> Float) {
    private val accelFunction: (Float, Float) -> Float
    private val k1 = State()
    private val k2 = State()
    private val k3 = State()
    private val k4 = State()
    private val state: State

    init {
        this.state = State(x, y)
        this.accelFunction = accelFunc
    }

    val x: Float
        get() = this.state.x
    val y: Float
        get() = this.state.y

    private fun derive(input: State, output: State): State {
        output.reset(0f, 0f)
        // The slope of x is the current y, and the slope of y is whatever the acceleration
        // function returns for (x, y).
        output.vx = input.y
        output.vy = this.accelFunction(input.x, input.y)
        return output
    }

    private fun stepDerivative(base: State, step: Float, deriv: State, out: State): State {
        // Takes the slope at base after moving it step along deriv's slope; k2 and k3 use half the
        // step and k4 the full step.
        val f0 = base.x + deriv.vx * step
        val f1 = base.y + deriv.vy * step
        out.reset(0f, 0f)
        out.vx = f1
        out.vy = this.accelFunction(f0, f1)
        return out
    }

    // Classic fourth-order Runge-Kutta step of size f
    private fun advance(s: State, f: Float) {
        derive(s, k1)
        val half: Float = 0.5f * f
        stepDerivative(s, half, k1, k2)
        stepDerivative(s, half, k2, k3)
        stepDerivative(s, f, k3, k4)
        // Weights the slopes 1, 2, 2, 1 and divides by six; for example, slopes 1, 2, 2, 1 give (1
        // + 2·4 + 1) / 6 ≈ 1.667.
        val dx: Float = (k1.vx + 2.0f * (k2.vx + k3.vx) + k4.vx) * 0.16666667f
        val dy: Float = (k1.vy + 2.0f * (k2.vy + k3.vy) + k4.vy) * 0.16666667f
        s.x = s.x + dx * f
        s.y = s.y + dy * f
    }

    fun step(dt: Float) {
        advance(state, dt)
    }

    private class State(var x: Float = 0f, var y: Float = 0f) {
        var vx: Float = 0f
        var vy: Float = 0f

        fun reset(x: Float, y: Float) {
            this.x = x
            this.y = y
            this.vx = 0f
            this.vy = 0f
        }
    }
}
