// Stand-in for im.ene.lab.toro.Toro under its obfuscated name e_2: the same static API (a(list) register, b(list) unregister, a(boolean) rest).
package im.ene.lab.toro;

public final class e_2 extends Toro {

    private e_2() {
    }
}
