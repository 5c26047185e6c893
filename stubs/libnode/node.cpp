// Stand-in for nodejs-mobile's libnode, an Android binary that a JVM host can't load.
// node::Start runs this machine's node with the same argv and environment as a child process,
// waits for it and returns its exit code; the child ends when the JVM does.
#include <cerrno>
#include <csignal>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

namespace node {

int Start(int argc, char *argv[]) {
  pid_t parent = getpid();
  pid_t pid = fork();
  if (pid == 0) {
    prctl(PR_SET_PDEATHSIG, SIGKILL);
    if (getppid() != parent) _exit(1);
    execvp("node", argv);
    _exit(127);
  }
  if (pid < 0) return -1;
  int status;
  while (waitpid(pid, &status, 0) < 0) {
    if (errno != EINTR) return -1;
  }
  return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

}  // namespace node
