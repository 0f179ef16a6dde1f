#!/bin/bash
# Plays a program that asks for a key, for ProcessExecutorTest: $1 the right answer, $2 how many
# times it asks at most, $3 the line it prints once answered right, $4 the prompt (the DMK's by
# default). A wrong answer gets a line that makes the caller ask again.
prompt=${4:-'Please enter your current Master Key ("DMK"): '}
for ((i = 0; i < $2; i++)); do
    printf '%s' "$prompt"
    read -r answer || exit 1
    echo
    if [ "$answer" = "$1" ]; then
        echo "$3"
        exit 0
    fi
    echo "Error: The two Master Keys do not match"
done
exit 1
