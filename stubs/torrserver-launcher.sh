#!/bin/sh
# Stand-in for the torrent engine binary that EngineService copies from its assets and runs. For the
# runs here the build packs this launcher under the binary's asset name (with the paths filled in);
# it starts the engine stand-in, stubs/standin/Engine.java, with the same arguments.
exec "@JAVA@" -cp "@CLASSPATH@" standin.Engine --data "@STUBS@/data" "$@"
