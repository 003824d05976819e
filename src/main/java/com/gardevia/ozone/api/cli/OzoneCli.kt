/*
 * Parses arguments into the help or logs command, with help when none is named, and runs it;
 * exceptions escape main.
 */
package com.gardevia.ozone.api.cli

import com.gardevia.ozone.api.cli.commands.Logs
import com.github.rvesse.airline.Cli
import com.github.rvesse.airline.help.Help

fun main(args: Array<String>) {
    val cli = Cli.builder<Runnable>("ozone")
            .withDefaultCommand(Help::class.java)
            .withCommands(Help::class.java, Logs::class.java)
            .build()

    cli.parse(*args).run()
}
