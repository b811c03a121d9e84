#!/usr/bin/env bash
# Builds everything and runs all tests.
set -e
cd "$(dirname "$0")"
mvn -B test
