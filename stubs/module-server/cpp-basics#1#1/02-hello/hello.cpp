#include <iostream>

int main()
{
    std::cout << "Hello from the tutorial!" << std::endl;
    return 0;
}
