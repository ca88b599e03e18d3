#!/bin/sh
# Stand-in for the Lanritia client, which the launcher starts from its current/ folder.
# It only says that it started, on its output and in run.log beside it.
cd "$(dirname "$0")"
line="Lanritia client 1 started $(date)"
echo "$line"
echo "$line" >> run.log
