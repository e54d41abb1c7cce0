// Stand-in for the host's net.minecraft.client.Options, not the real class: only what slib calls.
package net.minecraft.client;

public class Options {
    /** languageCode */
    public String f_92075_ = "en_us";
}
